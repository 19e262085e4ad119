import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from one image holding a vertical strip of glyphs, one per charHeight + rowPadding
 * pixels. ASCII 33 to 122 come first, then extraChars in array order. Widths are read from text
 * resources.
 */
public class BitmapFont
{

	private Image fontImage;
	
	private final int spaceChar = 32; // ascii of space
	private int charHeight; // height of every char
	private int spaceWidth; // width of a space char (not drawn from the image)
	public int charSpacing; // white space between characters
	private int rowPadding;
	private int firstChar; // image will only draw characters from 33 to 122
	private int lastChar;
	private int charRange;
	private int[] widths; // widths of every character in font
	private int extraCount;
	private int[] extraChars;
	private int[] extraWidths;
	private int fontType;
	
	private String normalImagePath="/normalFont.png";
	private String normalWidthPath="/normalFontClassicWidth.txt";
	private String normalExtraPath="/normalFontAdditionalWidth.txt";
	private String bigImagePath="/bigFont.png";
	private String bigWidthPath="/bigFontClassicWidth.txt";
	private String bigExtraPath="/bigFontAdditionalWidth.txt";
	
	private StringBuffer textBuffer=new StringBuffer();
	
	
	/**
	 * Only types 1 and 2 load anything; other values leave the image and width tables null.
	 */
	public BitmapFont(int fontType)
	{
		this.fontType=fontType;
		if(this.fontType==1)
		{
			loadFont(normalImagePath);
		}
		else if(this.fontType==2)
		{
			loadFont(bigImagePath);
		}
	}
	
	
	private void loadFont(String imagePath)
	{
		try
		{
			fontImage=Image.createImage(imagePath);
			
			firstChar = 33;
			lastChar = 122;
			// 122 - 33 + 1 = 90 glyph rows before the extra characters.
			charRange = lastChar - firstChar + 1;
			
			// Order is binding: entry i is glyph row 90 + i and takes line i of the extra-width
			// file. There are 47 entries, so 137 rows in all.
			extraChars=new int[] {161,169,191,192,193,196,200,201,202,203,204,205,209,210,211,212,214,217,218,220,223,224,225,226,227,228,231,232,233,234,235,236,237,238,241,242,243,244,245,246,249,250,251,252,255,338,339}; 
			extraCount=extraChars.length;
			
			if(fontType==1)
			{
				rowPadding = 0;
				charSpacing = 0;
				spaceWidth = 6;
				charHeight = 9;
				
				widths = new int[charRange]; // create array
				
				readWidths(normalWidthPath);
				
				extraWidths=new int[extraCount];
				readExtraWidths(normalExtraPath);
				
			}	
			else if(fontType==2)
			{
				rowPadding = 0;
				charSpacing = 0;
				spaceWidth = 6;
				charHeight = 14;
				
				widths = new int[charRange]; // create array
				
				readWidths(bigWidthPath);
				
				extraWidths=new int[extraCount];
				readExtraWidths(bigExtraPath);
			}
		}
		catch(Exception e)
		{
			System.out.println("Error in initialize()");
			e.printStackTrace();
		}
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		// Check for horizontal anchors

		if((anchor&Graphics.RIGHT)!=0)
		{
			x-=getStringWidth(s);
		}
		else if ((anchor&Graphics.HCENTER)!=0)
		{
			x-=getStringWidth(s)/2;
		}

		// Check for vertical anchors

		if ((anchor & Graphics.BOTTOM) != 0)
		{
			// Other vertical anchors are treated as TOP.
			y -= charHeight;
		}

		int length = s.length();

		for (int i = 0; i < length; i++) // for every character in the string
		{
			char c = s.charAt(i); // extract a character

			if (c == ' ') // if it is a space
			{
				x += spaceWidth;
			}
			else
			{
				drawChar(g, c, x, y, g.TOP | g.LEFT); // draw it
				x += getCharWidth(c) + charSpacing; // increment the x so that next char will appear in correct ppos
			}
		}
	}

	public void drawChar(Graphics g, int character, int x, int y, int anchor)
	{

		int srcY; // row of character
		int srcWidth;
		int charIndex = getCharIndex(character); // get index of char

		srcWidth = getCharWidth(character); // width of char

		// For the big font, 'A' (65) is index 32, so srcY = 32 * 14 = 448.
		srcY = charIndex * (charHeight + rowPadding);

		g.drawRegion(fontImage, 0, srcY, srcWidth, charHeight, 0, x, y, anchor);
	}
	
	/**
	 * Characters outside both sets map to index 0, the first glyph row.
	 */
	private int getCharIndex(int character)
	{
		int index = 0;

		if ((character >= firstChar) && (character <= lastChar))
		{
			index = character - firstChar;
		}
		else
		{
			for (int i = 0; i < extraCount; i++)
			{
				if (character == extraChars[i])
				{
					// Extras follow the ASCII rows: 161 gives 90, 339 gives 136.
					return ((lastChar - firstChar) + 1 + i);
				}
			}
		}
		return index;
	}
	
	/**
	 * Unknown characters report width 0, so they add no advance.
	 */
	public int getCharWidth(int character)
	{
		int index = 0;
		if (character == spaceChar)
		{
			return spaceWidth;
		}
		else
		{
			if ((character >= firstChar) && (character <= lastChar))
			{
				index = character - firstChar;
				return widths[index];
			}
			else
			{
				for (int i = 0; i < extraCount; i++)
				{
					if (character == extraChars[i])
					{
						return extraWidths[i];
					}
				}
			}
		}
		return index;
	}
	
	public int getCharHeight()
	{
		return charHeight;
	}
	
	public int getStringWidth(String string)
	{
		int width = 0;
		try
		{
			for (int i = 0; i < string.length(); i++)
			{
				width += getCharWidth(string.charAt(i));
			}
			// n characters have n - 1 gaps between them.
			width += (string.length() - 1) * charSpacing;
		}
		catch (Exception e)
		{
			System.out.println("Error in getStringWidth");
			e.printStackTrace();
		}

		return width;
	}

	/**
	 * One line per character from 33 to 122, in order: a token, a space, then the width. The token
	 * is discarded. With \r\n endings the leftover '\n' joins the next discarded token, so either
	 * line ending parses.
	 */
	private void readWidths(String name)
	{
			int i = 0;
			int c;
			try
			{
				InputStream inputStream = getClass().getResourceAsStream(name);
				InputStreamReader inputReader = new InputStreamReader(inputStream);

				for (i = firstChar; i <= lastChar; i++)
				{
					textBuffer.setLength(0);
					while ( ( c=inputReader.read())!=' ' && c!=-1) // while the character we read isn't a space or the end
					{
						textBuffer.append((char)c);
					}

					textBuffer.setLength(0);
					while ((c = inputReader.read()) != '\n' && (char)c!='\r' && c != -1) // while the character we read isn't a linefeed, carriage return or the end
					{
						textBuffer.append((char)c);
					}
					int width = Integer.parseInt(textBuffer.toString()); // convert the string we read to a int
					widths[i - firstChar] = width;
				}
				inputReader.close();
			}
			catch (Exception e)
			{
				System.out.println("Error in readWidth");
				e.printStackTrace();
			}
	}
	
	/**
	 * Same layout as readWidths, one line per extraChars entry in array order.
	 */
	private void readExtraWidths(String name)
	{
		int i = 0;
				int c;
		try
		{
			InputStream inputStream = getClass().getResourceAsStream(name);
			InputStreamReader inputReader = new InputStreamReader(inputStream);
			
			for (i = 0; i < extraCount; i++)
			{
				textBuffer.setLength(0);
				while ((c = inputReader.read()) != ' ' && c != -1) // while the character we read isn't a space or the end
				{
					textBuffer.append((char)c);
				}

				textBuffer.setLength(0);

				while ((c = inputReader.read()) != '\n' && (char)c!='\r' && c != -1) // while the character we read isn't a linefeed, carriage return or the end
				{
					textBuffer.append((char)c);
				}
				int width = Integer.parseInt(textBuffer.toString()); // convert the string we read to a int
				extraWidths[i] = width;
			}
			inputReader.close();
		}
		catch (Exception e)
		{
			System.out.println("Error in readAdditionalWidth");
			e.printStackTrace();
		}
	}
	
}
