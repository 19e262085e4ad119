/**
 * Declares no members; Gunner keeps an array of six of them.
 */
public class Slot {
}
