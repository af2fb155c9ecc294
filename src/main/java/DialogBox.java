/*
 * Shows dialog entries read from a text file in a box whose text is revealed a few characters per
 * 100 ms tick, with an optional speaker tag and up to three rows. A confirm press completes the
 * current entry at once, or, once the entry is complete, moves to the next one. After the last
 * entry the box turns inactive and the main character may move again. Building a box registers it
 * as Core.dialog and freezes the main character.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.newdawn.slick.Color;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.Input;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.SpriteSheet;
import org.newdawn.slick.state.StateBasedGame;

public class DialogBox
{
	// Input handling
	private Input in;
	// Dialog content
	private String[] text;
	private String[] speaker;
	private boolean[] speakerOn;
	private int[] textSize;
	/**
	 * Per-row end index into the current entry's text. Row i shows text from i*maxLength up to
	 * drawn[i], so the initial {1, 39, 78} shows one character on row 0 and leaves rows 1 and 2
	 * empty.
	 */
	private int[] drawn;
	private int line;
	// Graphics
	private Image box;
	private Image frame;
	private Image arrow;
	private Image[] boxSpeaker;
	private Image[] frameSpeaker;
	private final int maxLength = 39;

	private boolean skipped;
	private boolean drawArrow;
	private int delay;

	private boolean active;
	private int dialogLine;
	private int totalLines;

	/**
	 * Milliseconds since the last accepted confirm press, so presses closer than 400 ms apart are
	 * ignored.
	 */
	private int controlElapsedTime;
	private int elapsedTime;
	private boolean skip;

	// Construtor Auxiliar
	public DialogBox()
	{
		// Placeholder that is only inactive; it sets no other field and does not register as
		// Core.dialog.
		active = false;
	}

	public DialogBox(GameContainer container, String fileName) throws SlickException
	{
		in = container.getInput();

		Core.dialog = this;

		readDialogFile(fileName);	
		drawn = new int[] {1, maxLength, 2 * maxLength};
		line = 0;	// Linha de referência
		// SpriteSheets
		SpriteSheet boxSprites = new SpriteSheet(Core.resDir + "dialog_box.png", 640, 80);
		SpriteSheet speakerSprites = new SpriteSheet(Core.resDir + "dialog_speakerbox.png", 16, 25);

		frameSpeaker = new Image[3];
		boxSpeaker = new Image[3];
		for (int i = 0; i < 3; ++i)
			frameSpeaker[i] = speakerSprites.getSubImage(i, 0);
		for (int i = 3; i < 6; ++i)
			boxSpeaker[i - 3] = speakerSprites.getSubImage(i, 0);

		box = boxSprites.getSubImage(0, 0);
		frame = boxSprites.getSubImage(1, 0);
		arrow = boxSprites.getSubImage(2, 0);

		skipped = false;
		drawArrow = false;
		delay = 0;

		if (fileName != null)
			active = true;
		else
			active = false;
		
		Core.mainChar.setMovable(false);

		dialogLine = 0;
		elapsedTime = 0;
		controlElapsedTime = 0;
		skip = false;
	}

	public boolean active()
	{
		return active;
	}

	/**
	 * The first line gives the entry count, then each line holds a speaker name, a '}' and the
	 * text; an empty name hides the speaker tag. For example "Guard}Halt" gives speaker Guard and
	 * text Halt. Text over 117 characters is cut to 117, which keeps an entry within three rows.
	 */
	private void readDialogFile(String fileName)
	{
		String line;
		try (BufferedReader br = new BufferedReader(new FileReader(Core.resDir + "dialogs" + File.separatorChar + fileName)))
		{
			line = br.readLine();
			totalLines = Integer.parseInt(line);
			textSize = new int[totalLines];
			text = new String[totalLines];
			speaker = new String[totalLines];
			speakerOn = new boolean[totalLines];
			
			line = br.readLine();
			// Lines past the declared count, such as a trailing blank line, are not read.
			for (int i = 0; line != null && i < totalLines; line = br.readLine(), ++i)
			{
				int splitPoint = line.indexOf('}', 0);
				speaker[i] = line.substring(0, splitPoint);
				text[i] = line.substring(splitPoint+1);
				textSize[i] = text[i].length();
				
				if (speaker[i].isEmpty())
					speakerOn[i] = false;
				else
					speakerOn[i] = true;
				
				// Check dialog size limit
				if (textSize[i] > 3 * maxLength)
				{
					text[i] = text[i].substring(0, 3 * maxLength);
					textSize[i] = 3 * maxLength;
				}
			}
		}
		catch (IOException e){}
	}
	
	public void update(GameContainer container, StateBasedGame game, int delta)
	{
		controlElapsedTime += delta;
		elapsedTime += delta;
		Core.mainChar.setMovable(false);
		
		if (controlElapsedTime > 400 && 
		   (Core.controller >= 0 && in.isButtonPressed(0, Core.controller) || 
		   (in.isKeyPressed(Input.KEY_ENTER))))
		{
			controlElapsedTime = 0;
			skip = true;
		}
		
		if (elapsedTime > 100)
		{
			elapsedTime = 0;
			
			// The arrow flips every fifth tick, so it blinks in phases of about half a second.
			if (++delay > 4)
			{
				drawArrow = !drawArrow;
				delay = 0;
			}
			
			if (skipped && skip)
			{
				if (dialogLine<totalLines-1)
				{
					line = 0;
					drawn[0] = 1;
					drawn[1] = maxLength;
					drawn[2] = 2 * maxLength;
					skipped = false;
					
					dialogLine++;
				}
				else
				{
					active = false;
					Core.mainChar.setMovable(true);
				}
			}
			else if (skip)
			{
				skipped = true;
				int i;
				// Fills every full row before the one holding the last character. For 100
				// characters, rows 0 and 1 get 39 and 78, the loop breaks at i = 2, drawn[2]
				// becomes 100 and line becomes 2; the 117-character cap keeps i below 3.
				for (i = 0; i < 3; ++i)
				{
					if (textSize[dialogLine] <= (i+1) * maxLength)
						break;
					drawn[i] = (i + 1) * maxLength;
				}
				drawn[i] = textSize[dialogLine];
				line = i;
			}
			else if (drawn[line] < textSize[dialogLine])
			{
				if (drawn[line] < ((line+1) * maxLength))
				{
					drawn[line]++;
					// A space is revealed together with the next character, so a tick never ends
					// on a space, but the row end is never passed.
					while (drawn[line] < textSize[dialogLine] &&
					       text[dialogLine].charAt(drawn[line]-1) == ' ' && 
					       drawn[line] < ((line+1) * maxLength))
					drawn[line]++;
					if (drawn[line] == ((line+1) * maxLength) + 1)
					{
						drawn[line] = ((line+1) * maxLength);
						line++;
					}
				}
				else
				{
					line++;
				}
			}
			else
			{
				skipped = true;
			}		            			
			skip = false;
		}
		
	}	
	
	public void render(Graphics g)
	{	
		Color out = new Color(0, 0, 255);
		Color inside = new Color(220, 220, 255);
        
		box.draw(0, 280, inside);
        frame.draw(0, 280, out);
        
        g.setFont(Core.font);
        g.setColor(Color.black);
        
        // The tag is a left cap, one 16-pixel middle tile per character of the name, and a right
        // cap; a 5-letter name spans 7 tiles, from x = 15 to 127.
        if (speakerOn[dialogLine])
        {
        	int y = 267;
        	int x = 15;
        	boxSpeaker[0].draw(x, y, inside);
        	frameSpeaker[0].draw(x, y, out);
        	x += 16;
        	for (int i = 0; i < speaker[dialogLine].length(); ++i)
        	{
        		boxSpeaker[1].draw(x, y, inside);
        		frameSpeaker[1].draw(x, y, out);
        		x += 16;
        	}
        	boxSpeaker[2].draw(x, y, inside);
        	frameSpeaker[2].draw(x, y, out);
        	
        	g.drawString(speaker[dialogLine], 32, y + 6);
        }
                
        if (drawArrow)
			arrow.draw(0, 280, Color.black);
		for (int i = 0; i <= line; ++i)
			g.drawString(text[dialogLine].substring(i*maxLength, drawn[i]), 13, 295+18*i);
	}

}
