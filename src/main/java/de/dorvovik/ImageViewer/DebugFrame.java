/*
 * A small AWT debug window: addLine appends each message as its own line to a text area, the Clear
 * button empties it, and closing the window only hides it, so later messages keep piling up and
 * can be seen when it is shown again.
 */
package de.dorvovik.ImageViewer;

import java.awt.Button;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.TextArea;

public class DebugFrame extends Frame
{
	void button2_Clicked(Event event)
	{
		// Action from Button - Click
		this.disable();
	}

	void button1_Clicked(Event event)
	{
		// Action from Button - Click
		textArea1.setText("");
	}

	public void addLine(String s)
	{
		// The newline is added here, so callers pass messages without one.
		textArea1.appendText(s + "\n");
	}

	public DebugFrame()
	{
		this.setLayout(new FlowLayout());
		setSize(200, 100);
		add(textArea1);
		textArea1.setFont(new Font("Dialog", Font.BOLD, 10));
		button1.setLabel("Clear");
		add(button1);
		button1.setFont(new Font("Dialog", Font.PLAIN, 12));
	}

	public DebugFrame(String sTitle)
	{
		this();
		setTitle(sTitle);
	}

	public synchronized void show()
	{
		// Repositions the window on every show, so a reopened frame returns to 50,50.
		move(50, 50);
		super.show();
	}

	public boolean handleEvent(Event event)
	{
		if(event.id == Event.WINDOW_DESTROY)
		{
			// Frame is being closed
			this.hide();
			return true;
		}
		if(event.target == button1 && event.id == Event.ACTION_EVENT)
		{
			// Click from button1
			button1_Clicked(event);
			return true;
		}

		return super.handleEvent(event);
	}
	
	TextArea textArea1 = new TextArea();
	Button button1 = new Button();
}
