import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows one text cell from a semicolon-separated resource, word-wrapped to the screen width and
 * scrolled over a background image.
 */
public class CutScene
{
	private GameCanvas game;
	private BitmapFont font;
	private Image background;

	public int mode=0;
	public final int modeIntro=1;
	public final int modeOutro=2;

	private StringBuffer text;//text of the scene
	private int scrollOffset=-1; // used for scrolling the screen
	public int scrollStep=-1;
	private int textTop;// top position of the screen text
	private int lineHeight;// height of a line of text
	private int textPos;// used to capture the text string for the whole screen
	private String currentLine;// current line of text which is read from the text string
	private int lineNumber;// the number of the current line. Used for the display of the lines
	private boolean finished=false;

	// Used for text formatting

	private int lineEnd;
	private int lineWidth;
	private int lastSpace;
	 
	private StringBuffer cellBuffer=new StringBuffer();

	public CutScene(GameCanvas game, BitmapFont font)
	{
		this.game = game;
		this.font = font;
		this.lineHeight = this.font.getCharHeight();
	}

	private void loadCutScene()
	{
		try
		{
			int currentRow=0;
			
			InputStream inputStream=getClass().getResourceAsStream("/CutSceneTxt.csv");
			InputStreamReader inputReader = new InputStreamReader(inputStream);
			
			// two rows per scene, one for each mode
			currentRow=1+2*(1-1)+(this.mode-1);
			// The row number works out to mode: row 1 for modeIntro, row 2 for modeOutro, past row 0.
			// Each row holds 1 + textColumnCount cells, each ending in ';'.
			skipRows(currentRow,inputReader,1+this.game.textColumnCount);
			
			// Skip the leading cell plus the text columns before textColumn; textColumn 0 reads
			// the second cell.
			skipCells(1+this.game.textColumn,inputReader);
			
			readCell(inputReader);
			inputReader.close();
			
			// text shares cellBuffer rather than copying it, so a later readCell rewrites it.
			text=cellBuffer;
		}
		catch (Exception e)
		{
			System.out.println("Error in loadCutSceneFromCSV");
			e.printStackTrace();
		}
	}

	public void startCutScene(int argMode)
	{
		try
		{
			String path=null;

			this.game.loadingBar.setProgress(0);

			// Position of the text

			this.textTop = game.getHeight() - 5 * lineHeight;
			// Text starts at textTop, five lines above the bottom. Each draw then moves it by
			// scrollStep, upward while that is negative.
			this.scrollOffset = 0;

			// Set the mode and the background

			this.mode = argMode;

			if (this.mode == modeIntro)
			{
				path = game.cutSceneImage1;
			}
			if (this.mode == modeOutro)
			{
				path = game.cutSceneImage2;
			}

			this.background = Image.createImage(path);

			this.game.loadingBar.setProgress(30);

			// Extract text from cutscene file

			this.loadCutScene();

			this.game.loadingBar.setProgress(80);

			this.game.loadingBar.setProgress(100);
		}
		catch (Exception e)
		{
			System.out.println("Error in loadCutSceneMemory " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void releaseCutScene()
	{
		this.background = null;
		this.text = null;
		this.currentLine = null;
		System.gc();
	}

	public void drawCutScene(Graphics g)
	{
		// Draw the background

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, game.getWidth(), game.getHeight()); // draw black background
		g.drawImage(background, 0, 0, 0);

		try
		{
			// draw the text
			
			this.lineHeight = font.getCharHeight();
			this.lineNumber = 0;
			this.textPos=0;
			
			// Scroll advances once per draw call, so its speed follows the repaint rate.
			scrollOffset+=scrollStep;
			
			// Every line is rewrapped from the start each frame; only lines inside the band below
			// are drawn.
			while (textPos < text.length())
			{
				// The last character is left to findLineEnd, so a text that ends in spaces or line
				// breaks ends in a blank line.
				while (textPos < text.length() - 1 && ((text.charAt(textPos) == ' ') || (text.charAt(textPos) == '\n')))
				{
					textPos++;
				}
				int lineEndPos = findLineEnd(textPos, text, game.getWidth());
				currentLine = text.toString().substring(textPos, lineEndPos);

				int y=(lineNumber * lineHeight) + textTop + scrollOffset;
				// Visible band. For example, height 320 and lineHeight 14 draw lines with 128 < y
				// < 278.
				if (y > 0.4*game.getHeight() && y<(game.getHeight()-3*lineHeight))
				{
					font.drawString(g, currentLine, 0, (lineNumber * lineHeight) + textTop + scrollOffset, 0);
					// finished changes only while a line is in the band. It becomes true once the
					// last line is drawn and keeps its value when the band is empty.
					if(lineEndPos>=text.length())
					{
						finished=true;
					}
					else
					{
						finished=false;
					}
				}
				textPos = lineEndPos;

				lineNumber++;
			}

			// Display pressfire

			if (mode == modeIntro)
			{
				if (finished)
				{
					// The prompt blinks: hidden for 700 ms, then shown for 1300 ms of every 2 s.
					int currentTime=(int)(System.currentTimeMillis()%2000);
		    		
		    		if(currentTime>=700)
		    		{
		    			game.drawPrompt(g, game.texts[10]);
		    		}
		    		else
		    		{
		    			game.clearPrompt();
		    		}
				}
				else
				{
					game.drawPrompt(g, game.texts[5]);
				}
				
				
			}
			else if (mode == modeOutro)
			{
				if (finished)
				{
					int currentTime=(int)(System.currentTimeMillis()%2000);
		    		
		    		if(currentTime>=700)
		    		{
		    			game.drawPrompt(g, game.texts[10]);
		    		}
		    		else
		    		{
		    			game.clearPrompt();
		    		}
				}
				else
				{
					game.drawPrompt(g, game.texts[10]);
				}
				
			}
		}
		catch(Exception e)
		{
			System.out.println("Error while displaying text in drawCutScene");
			e.printStackTrace();
		}
	}
	// Method that finds the terminal index of a line of text. If the line is narrower than the display width, it returns the end
	// of that line. If it is wider, it returns the last space recorded before the width was reached, or
	// the character where the width ran out when the line holds no space.
	// The position is the index in the text where the line starts
	// The width is the size in pixels of a line of text

	public int findLineEnd(int position, StringBuffer textString, int displayWidth)
	{
		try
		{
			lineEnd = position;
			lineWidth = font.getCharWidth(textString.charAt(position));
			lastSpace = position;

			while (lineWidth < displayWidth)
			{
				if (lineEnd == textString.length() - 1)
				{
					// Reached the last character, so the line runs to the end of the text.
					return lineEnd + 1;
				}
				lineEnd++;
				if (textString.charAt(lineEnd) == '\n')
				{
					// The newline belongs to this line; the next line starts after it.
					return lineEnd + 1;
				}
				if (textString.charAt(lineEnd) == ' ')
				{
					lastSpace = lineEnd;
				}
				lineWidth += font.charSpacing + font.getCharWidth(textString.charAt(lineEnd));
			}
			// Width ran out inside a word, so break at the last space to keep words whole; a word
			// wider than the line breaks where the width ran out. When stopped on a space, that
			// space ends the line and the caller skips it.
			if (textString.charAt(lineEnd) != ' ' && textString.charAt(lineEnd) != '\n' && lastSpace > position)
			{
				lineEnd = lastSpace;
			}
		}
		catch (Exception e)
		{
			System.out.println("Error in getLargestString ");
		}
		return lineEnd;
	}

	/**
	 * Counts ';' terminators, cellsPerLine per row. After a row's last ';' two more characters are
	 * consumed before the row check, which fits \r\n line ends. Returns 0 once nrOfRows rows are
	 * passed, -1 if the stream ends first.
	 */
	private int skipRows(int nrOfRows,InputStreamReader inputStream, int cellsPerLine)
	{
		int character=0;
		int nrCells=0;
		int nrRows=0;
		
		try
		{

			if(cellsPerLine==0)
			{
				return 0;
			}

			character=inputStream.read();
			
			while(character!=-1)
			{
				if(nrRows==nrOfRows)// the required number of rows have been skipped
				{
					return 0;
				}
				else
				{
					if((char)character==';') // if cell terminator encountered
					{
						nrCells++;
						if(nrCells==cellsPerLine)
						{
							character=inputStream.read(); // skip the line break
							nrRows++;
							nrCells=0;
						}
					}

					character=inputStream.read();
				}
			}
			return -1;
		}
		catch(Exception e)
		{
			System.out.println("Error in skipLine");
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Leaves the stream just past the nrOfCells-th ';'.
	 */
	private void skipCells(int nrOfCells,InputStreamReader inputStream)
	{
		int character=0;
		int nrCells=0;

		try
		{

			if(nrOfCells==0)
			{
				return;
			}

			character=inputStream.read();

			while(character!=-1)
			{
				if((char)character==';')
				{
					nrCells++;
					if(nrCells==nrOfCells)
					{
						return;
					}
				}

				character=inputStream.read();
			}

		}
		catch(Exception e)
		{
			System.out.println("Error in skipCell");
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads up to the next ';' or end of stream. The ';' is consumed, not stored, so cell text
	 * cannot contain ';'.
	 */
	private void readCell(InputStreamReader inputStream)
	{
		int character=0;
		
		cellBuffer.setLength(0);

		try
		{
			character=inputStream.read();
			while(character!=-1)
			{
				if((char)character==';')
				{
					return;
				}
				else
				{
					cellBuffer.append((char)character);
					character=inputStream.read();
				}
			}
		}
		catch(Exception e)
		{
			System.out.println("Error in readCell");
			e.printStackTrace();
		}
	}

}
