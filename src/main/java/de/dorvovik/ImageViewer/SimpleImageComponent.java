/*
 * Image rectangle that draws its image shrunk to fit, keeping aspect ratio, and centred; without
 * an image it draws nothing and reports size 0.
 */
package de.dorvovik.ImageViewer;

import java.awt.Graphics;
import java.awt.Image;

public class SimpleImageComponent extends SimpleComponent {
  private Image image;
  
  public SimpleImageComponent(String id,int x,int y,int xw,int yw,Image image){
    super(id,x,y,xw,yw);
    this.image=image;
  }

  public void setImage(Image image){
    this.image=image;
  }
  
  public int getImageWidth(){
    int r=0;
    if(image!=null){
      r=image.getWidth(null);
    }
    return r;
  }

  public int getImageHeight(){
    int r=0;
    if(image!=null){
      r=image.getHeight(null);
    }
    return r;
  }
  
  /**
   * Never enlarges. Example: 400x300 in a 200x200 box gives vr 1.333, w 200, h 150, so xo 0 and yo
   * 25.
   */
  private void paintScaled(Graphics g,int x,int y,int xw,int yw){
    if(image!=null){
      int w=image.getWidth(null);
      int h=image.getHeight(null);
      float vr=((float)w)/((float)h);

      if(w>xw){
        w=xw;
        h=Math.round((int)(((float)xw)*(1.0/vr)));
      }
      if(h>yw){
        h=yw;
        w=Math.round(yw*vr);
      }
      int xo=(xw-w)/2;
      int yo=(yw-h)/2;
      g.drawImage(image,x+xo,y+yo,w,h,null);
    }
  }            
  
  public void paint(Graphics g){
    super.paint(g);
    paintScaled(g,x,y,xw,yw);    
  }
}
