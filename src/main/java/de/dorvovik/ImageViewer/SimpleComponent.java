/*
 * Rectangle with an id that hit-tests points and, in debug mode, outlines itself in grey;
 * subclasses call super.paint before drawing content.
 */
package de.dorvovik.ImageViewer;

import java.awt.Color;
import java.awt.Graphics;

public class SimpleComponent {
  protected int x,y,xw,yw;
  protected String id;

  public SimpleComponent(String id,int x,int y,int xw,int yw){
    this.x=x;
    this.y=y;
    this.xw=xw;
    this.yw=yw;
    this.id=id;
  }

  public String getId(){     
    return id;
  }

  /**
   * Half-open range: x=10, xw=20 covers 10 to 29.
   */
  public boolean withinMyRect(int X,int Y){
    if((X>=x)&&(Y>=y)&&(X<x+xw)&&(Y<y+yw)){
      return true;
    }else{
      return false;
    }
  }

  public void paint(Graphics g){
    if(ImageViewerApplet.debugMode){
      g.setColor(new Color(0x00808080));
      g.drawRect(x,y,xw,yw);
    }
  }  
}
