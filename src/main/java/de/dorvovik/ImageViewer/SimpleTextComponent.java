/*
 * Rectangle holding one text line, drawn in the shared font colour with its baseline FONT_HEIGHT
 * below the top; null text draws only the debug outline.
 */
package de.dorvovik.ImageViewer;

import java.awt.Graphics;

public class SimpleTextComponent extends SimpleComponent{
  private String text;
  
  public SimpleTextComponent(String id,int x,int y,int xw,int yw,String text) {
    super(id,x,y,xw,yw);
    this.text=text;
  }
  
  public void setText(String text){
    this.text=text;
  }

  public void paint(Graphics g){
    super.paint(g);
    if(text!=null){
      g.setColor(ImageViewerApplet.fontColor);
      g.drawString(text,x,y+ImageViewerApplet.FONT_HEIGHT);
    } 
  }

}
