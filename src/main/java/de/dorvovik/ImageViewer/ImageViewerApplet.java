/*
 * Applet that reads page parameters, fetches an XML face description from its own server, builds
 * thumbnail, big-image, text and command rectangles from it, then hands them to an ImageCollector
 * and starts an ImageCollectorLoader. Until that setup succeeds, initialPhase limits paint to one
 * status line and makes mouseDown ignore clicks. Afterwards paint composes background, gallery
 * images, labels and an optional mask offscreen. Clicks reach the gallery and each command
 * rectangle hit, whose id drives commandEvent. A low-priority thread from start() advances the
 * gallery while playing, and the collector's listener callbacks refresh text fields and repaint.
 */
package de.dorvovik.ImageViewer;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.DataInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.NonValidator;
import net.n3.nanoxml.StdXMLBuilder;
import net.n3.nanoxml.StdXMLParser;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLElement;

/**
Provide image viewing facilities
*/
public class ImageViewerApplet extends Applet implements ImageCollectorListener,Runnable{

  // Public interface
  public static Applet appletInstance;
  public static DebugFrame debugFrame=new DebugFrame("debug");
  /**
   * Read by SimpleComponent.paint to outline every rectangle in grey; only the exact parameter
   * value "true" for debugBox sets it.
   */
  public static boolean debugMode=false;
  /**
   * Baseline offset that SimpleTextComponent adds to a rectangle's y when drawing its text.
   */
  public static int FONT_HEIGHT=18;
  /**
   * Default white, replaced in createUI by the face file's background colour.
   */
  public static Color backgrColor=new Color(0x00FFFFFF);
  public static Color fontColor=new Color(0x00000000);
  /**
   * Captured once in init; paint fills and stretches background and mask to these, not to the
   * current size.
   */
  public static int appletWidth, appletHeight;

  /**
   * Replaced in loadParameter by the required waitMs parameter; a missing or non-numeric value
   * aborts initialisation.
   */
  private static int MS_WAIT=1000;
  private final boolean useDebug=false; // use special debug panel
  
  // Variables
  private boolean playing;
  private Thread animator; // Thread for updating images
  private ImageCollector gallery; // ImageCollector handling receiving and updating images
  private ImageCollectorLoader loader; // Image loader thread
  
  /**
   * True from init until the gallery and loader exist; it stays true if parameters, face loading
   * or UI creation fail, so the status text remains visible.
   */
  private boolean initialPhase;
  private SimpleTextComponent initialTextComponent; // Status info while initialising

  /**
   * Created lazily at the first full paint with the size at that moment and reused afterwards.
   */
  private Image offscreen;
  private Image backgrImage;
  /**
   * Drawn last, on top of every component.
   */
  private Image maskImage;
  
  /**
   * Built by createUI; textComponents and commandComponents stay null when their face section is
   * absent.
   */
  private SimpleImageComponent thumbnailComponents[];
  private SimpleImageComponent bigoneImageComponent;
  private SimpleTextComponent textComponents[];
  private SimpleTextComponent commandComponents[];

  // Parameters
  private URL homeURL; // Server to use 
  private String imageListURI; // URI of the Image list
  private String commentsURI; // URI of Comments file
  private String imageFolderURI; // URI of Image folder
  private String faceURI; // URI of XML Face file
  private String prefixImages; // Prefix of images
  private String prefixThumbnails; // Prefix of thumbnails
  private String imageType; // Suffix of thumbnails & images
  private int numberOfPictures; // Maximal number of pictures in folder

  private SimpleComponent previewComponents[];
  private SimpleComponent statusComponent;
  private SimpleComponent previewNextComponent;
  private SimpleComponent previewPreviousComponent;
  private SimpleComponent previewFirstComponent;
  private SimpleComponent previewLastComponent;
  private SimpleComponent previewPlayComponent;

  public void paint(Graphics g) {
    if(initialPhase){
      g.setColor(backgrColor);
      g.fillRect(0,0,appletWidth,appletHeight);
      g.setColor(fontColor);
      initialTextComponent.paint(g);
    }else{
      // The buffer takes the current size, while the drawing below uses the sizes captured in
      // init.
      Dimension d=size();

      if(offscreen==null){
        offscreen=createImage(d.width,d.height);
      }
      Graphics og=offscreen.getGraphics();
      
      // Draw background
      if(backgrImage!=null){
        og.drawImage(backgrImage,0,0,appletWidth,appletHeight,null);
      }else{
        og.setColor(backgrColor);
        og.fillRect(0,0,appletWidth,appletHeight);
      }

      // Layer order matters: images, then text, then command labels, then the mask over all of
      // them.
      gallery.paintPreviewImages(og);
      gallery.paintBigoneImage(og);
      
      if(textComponents!=null){
        for(int i=0;i<textComponents.length;i++){
          textComponents[i].paint(og); // Paint changed Text components
        }
      }   
      if(commandComponents!=null){
        for(int i=0;i<commandComponents.length;i++){
          commandComponents[i].paint(og); // Paint Text info of commands
        }
      }  
      
      if(maskImage!=null){
        // Paint Template
        og.drawImage(maskImage,0,0,appletWidth,appletHeight,null);
      }
      
      // A single copy of the finished buffer to the screen avoids flicker, together with the
      // update override below.
      g.drawImage(offscreen,0,0,this);
    }
  }
  
  public void bigoneFrame(){
      gallery.bigoneFrame();
  }
  /**
   * Each comparison runs independently; ids come from the command rectangles' id attributes, and
   * unknown ids do nothing. Play/stop only flips the flag, and the run thread does the advancing.
   */
  public void commandEvent(String command){
    if(command.equals("previewFirst")){
      gallery.setPreviewFirst();
    }
    if(command.equals("previewNext")){
      gallery.setPreviewNext();
    }
    if(command.equals("previewPrevious")){
      gallery.setPreviewPrevious();
    }
    if(command.equals("previewLast")){
      gallery.setPreviewLast();
    }
    if(command.equals("previewPlayStop")){
      playing=!playing;
      if(playing){
        showStatus("Starting slideshow.");
      }else{
        showStatus("Stopping slideshow");
      }
    }
    if(command.equals("bigoneFrame")){
      gallery.bigoneFrame();
    }
  }

  /**
   * The gallery sees every click first; then each command rectangle containing the point fires, so
   * overlapping commands all fire. The event is always reported as handled.
   */
  public boolean mouseDown(Event evt, int x, int y) {
    if(!initialPhase){
      gallery.mouseDownEvent(x,y);
      if(commandComponents!=null){
        for(int i=0;i<commandComponents.length;i++){
          if(commandComponents[i].withinMyRect(x,y)){
            commandEvent(commandComponents[i].getId());
          }       
        }                  
        return true;
      }
    }
    return true;
  }

  /**
   * Updates every text component with a matching id; an id with no match is silently ignored.
   */
  public void setText(String id,String text){
    if(textComponents!=null){
      for(int i=0;i<textComponents.length;i++){
        if(textComponents[i].getId().equals(id)){
          textComponents[i].setText(text);
        }
      }
    }
  }
  
  /**
   * (Event) At least one image is available
   */
  public void imagesChangedEvent(){
        // The first image to arrive resets the preview to the start; later arrivals only refresh
        // the preview info text.
        if(gallery.getNoImages()==1){
            gallery.setPreviewFirst(); // start displaying images
          }else{
            setText("previewInfo",gallery.getPreviewInfo());
            // Paints synchronously on the applet's graphics instead of scheduling a repaint.
            paint(getGraphics()); // update Preview Info
          }
  }

  /**
   * (Event) The preview has changed
   */
  public void previewChangedEvent(){
          setText("previewInfo",gallery.getPreviewInfo());
          paint(getGraphics()); // update Preview Info
  }
  
  /**
   * (Event) The bigone has changed
   */
  public void bigoneChangedEvent(){
          setText("bigoneSize",gallery.getBigoneInfo());
          setText("bigoneText",gallery.getBigoneComment());
          paint(getGraphics()); // update Info
  }

  /**
   * Load an XML Element from any URI
   */
  private XMLElement loadXMLElement(String uri) throws Exception{
    // Create a parser.
    IXMLParser parser = new StdXMLParser();
    parser.setBuilder(new StdXMLBuilder());
    parser.setValidator(new NonValidator());

    String u=homeURL.toString()+uri;
    debugFrame.addLine("Face URL: "+u);

    URL url=new URL(u);
    DataInputStream dis=new DataInputStream(url.openStream());
    StringBuffer sb=new StringBuffer();
    String line;
    // The whole document is read into memory line by line, with a newline restored after each,
    // before parsing from the string. Any I/O or parse error propagates to init.
    while ((line=dis.readLine())!=null){
        sb.append(line).append('\n');
    }
    dis.close();
    parser.setReader(StdXMLReader.stringReader(sb.toString()));
    return (XMLElement)parser.parse();
  }
  /**
   * Load Parameters
   * @return false on error
   */
  private boolean loadParameter(){
    imageListURI=getParameter("imageListURI");
    imageFolderURI=getParameter("imageFolderURI");
    if(imageListURI==null){
      imageListURI="";
    }
    if(imageFolderURI==null){
      imageFolderURI="";
    }
    if(imageListURI.length()>0){
      debugFrame.addLine("Using list of images: "+imageListURI);
    }else if(imageFolderURI.length()>0){
      debugFrame.addLine("Using folder of images: "+imageFolderURI);
    }else{
      debugFrame.addLine("No Images.");
      return false;
    }
    commentsURI=getParameter("commentsURI");
    try{
      numberOfPictures=Integer.parseInt(getParameter("numberOfPictures"));
    }catch (NumberFormatException nfe){
      initialMessage("Error: numberOfPictures");    
      return false;
    } 
    
    try{
      MS_WAIT=Integer.parseInt(getParameter("waitMs"));
    }catch (NumberFormatException nfe){
      initialMessage("Error: MS_WAIT");    
      return false;
    } 
    faceURI=getParameter("faceURI");
    prefixImages=getParameter("prefixImages");
    prefixThumbnails=getParameter("prefixThumbnails");
    imageType=getParameter("imageType");
    debugMode="true".equals(getParameter("debugBox"));
    
    return true;
  }

  /**
   * Print initial message
   */
  private void initialMessage(String msg){      
    initialTextComponent.setText(msg);    
    paint(getGraphics());
  }
  
  /**
   * Create UI components
   * @return false on error
   */
  private boolean createUI(XMLElement faceElement){
    try{
      int x,y,xw,yw;
      // Load background and fonts
      XMLElement colorsElement=(XMLElement)faceElement.getFirstChildNamed("colors");     
      XMLElement fontElement=(XMLElement)colorsElement.getFirstChildNamed("font");
      // Colours are hex without prefix; e.g. "FF0000" parses to 0xFF0000, which is red.
      fontColor=new Color(Integer.parseInt(fontElement.getAttribute("color"),16));     
      XMLElement backgrElement=(XMLElement)colorsElement.getFirstChildNamed("background");
      backgrColor=new Color(Integer.parseInt(backgrElement.getAttribute("color"),16));        
            
      // Load images using a MediaTracker
      MediaTracker tracker=new MediaTracker(this);
      XMLElement imagesElement=(XMLElement)faceElement.getFirstChildNamed("images");
      XMLElement maskElement=(XMLElement)imagesElement.getFirstChildNamed("mask");     
      String mask=maskElement.getAttribute("name");
      // An empty name means no mask image.
      if(mask.length()>0){
        maskImage=getImage(homeURL,mask);
        tracker.addImage(maskImage,0);
      }
      XMLElement backgroundElement=(XMLElement)imagesElement.getFirstChildNamed("background");     
      String backgrImageName=backgroundElement.getAttribute("name");
      if(backgrImageName.length()>0){
        backgrImage=getImage(homeURL,backgrImageName);
        tracker.addImage(backgrImage,1);
      }  
      try{ // Wait on images
        tracker.waitForAll();   
      }catch(Exception e){}
      // If either image failed, both are dropped, and paint falls back to the plain background
      // colour without a mask.
      if(tracker.isErrorAny()){
        // one or more images could not be loaded
        maskImage=null;
        backgrImage=null;
      }
     
      XMLElement compElement=(XMLElement)faceElement.getFirstChildNamed("components");      
      // Thumbnail components
      Vector rcVector;
      XMLElement rc;
      
      XMLElement thumbnailsElement=(XMLElement)compElement.getFirstChildNamed("thumbnails");     
      // One thumbnail slot per rect child, in document order.
      rcVector=thumbnailsElement.getChildrenNamed("rect");
      thumbnailComponents=new SimpleImageComponent[rcVector.size()];
      for(int i=0;i<rcVector.size();i++){
        rc=(XMLElement)rcVector.elementAt(i);
        x=Integer.parseInt(rc.getAttribute("x"));
        y=Integer.parseInt(rc.getAttribute("y"));
        xw=Integer.parseInt(rc.getAttribute("xw"));
        yw=Integer.parseInt(rc.getAttribute("yw"));
        String id=rc.getAttribute("id");
        thumbnailComponents[i]=new SimpleImageComponent(id,x,y,xw,yw,null);
      }
      // The big one component
      try{ // bigone element may not be present
        XMLElement bigoneElement=(XMLElement)compElement.getFirstChildNamed("bigone");     
        rc=(XMLElement)bigoneElement.getFirstChildNamed("rect");
        x=Integer.parseInt(rc.getAttribute("x"));
        y=Integer.parseInt(rc.getAttribute("y"));
        xw=Integer.parseInt(rc.getAttribute("xw"));
        yw=Integer.parseInt(rc.getAttribute("yw"));
        String id=rc.getAttribute("id");
        bigoneImageComponent=new SimpleImageComponent(id,x,y,xw,yw,null);
      }catch(Exception e){}
  
      // Text components
      try{ // Text components may not be present
        XMLElement textElement=(XMLElement)compElement.getFirstChildNamed("text");     
        rcVector=textElement.getChildrenNamed("rect");
        textComponents=new SimpleTextComponent[rcVector.size()];
        for(int i=0;i<rcVector.size();i++){
          rc=(XMLElement)rcVector.elementAt(i);
          x=Integer.parseInt(rc.getAttribute("x"));
          y=Integer.parseInt(rc.getAttribute("y"));
          xw=Integer.parseInt(rc.getAttribute("xw"));
          yw=Integer.parseInt(rc.getAttribute("yw"));
          String id=rc.getAttribute("id");
          textComponents[i]=new SimpleTextComponent(id,x,y,xw,yw,null);
        }
      }catch(Exception e){}
  
      // Commands
      try{ // Command elements may not be present
        XMLElement commandsElement=(XMLElement)compElement.getFirstChildNamed("commands");     
        rcVector=commandsElement.getChildrenNamed("rect");
        commandComponents=new SimpleTextComponent[rcVector.size()];
        for(int i=0;i<rcVector.size();i++){
          rc=(XMLElement)rcVector.elementAt(i);
          x=Integer.parseInt(rc.getAttribute("x"));
          y=Integer.parseInt(rc.getAttribute("y"));
          xw=Integer.parseInt(rc.getAttribute("xw"));
          yw=Integer.parseInt(rc.getAttribute("yw"));
          String id=rc.getAttribute("id");
          // A command's visible label is the text content of its rect element.
          commandComponents[i]=new SimpleTextComponent(id,x,y,xw,yw,rc.getContent());
        }
      }catch(Exception e){}

      return true;
    }catch (Exception e){
      return false;
    }
  }
  
  public void init() {
    setVisible(true);

    appletInstance = this;
    debugFrame.addLine("Debug Frame, ImageViewerApplet");
  
    appletWidth=getSize().width;
    appletHeight=getSize().height;
    
    // Server
    try{ 
      URL documentBase = getDocumentBase();
      // Keeps only protocol, host and port, so every URI parameter is resolved from the server
      // root.
      homeURL = new URL(documentBase.getProtocol(), documentBase.getHost(), documentBase.getPort(),"");
      debugFrame.addLine("Server: "+homeURL.toString());
    } catch (MalformedURLException e){
      debugFrame.addLine("Server URL error");
    }
    
    initialPhase=true;
    // Must exist before loadParameter, which may call initialMessage.
    initialTextComponent=new SimpleTextComponent("status",0,0,appletWidth-1,20,"ImageViewerApplet V1.0 initialising...");
    
    // Initialise state variables
    playing=false;
   
    if(!loadParameter()){
      return;
    }
    
    try{
      XMLElement faceElement=loadXMLElement(faceURI);
      if(createUI(faceElement)){  
  
        // Create ImageGallery object
        gallery=new ImageCollector(thumbnailComponents,bigoneImageComponent);
        gallery.setListener(this);
        
        // Load image info and images
        loader=new ImageCollectorLoader(gallery,homeURL,imageListURI,commentsURI,imageFolderURI,
          prefixImages,prefixThumbnails,imageType,numberOfPictures,this);
        // Cleared before the loader starts, so callbacks from the loader get the full composite
        // paint.
        initialPhase=false;
        loader.start();
      }else{
        initialMessage("Error creating UI");
      } 
    }catch (Exception e){
      initialMessage("Error: "+e.toString());
      debugFrame.addLine(e.toString());
    }
                    
  }

  // Applet start
  public synchronized void start(){
    // Creates the thread only once; a later start after stop keeps the existing thread.
    if (animator == null) {
      animator=new Thread(this);
      animator.start();
    }
    debugFrame.addLine("start()");
  }

  // The thread to control the images (Runnable)
  public void run(){
    debugFrame.addLine("run():START");

    Thread.currentThread().setPriority(Thread.MIN_PRIORITY); // Draw with low priority

    // Runs until destroy nulls animator. While playing each step waits MS_WAIT plus the 100 ms
    // poll, e.g. 1000 gives 1100 ms between images.
    while (animator != null){
      if (playing) {
        gallery.nextImage();
        try{
          Thread.sleep(MS_WAIT); // Wait some time
        }catch (Exception e){}
      }
      try{
        Thread.sleep(100); // short wait if not playing
      }catch (Exception e){}
    }
    debugFrame.addLine("run():STOP");
  }

  // Applet stop
  public synchronized void stop(){
    debugFrame.addLine("stop()");
    notify();
  }

  // Applet destroy
  public synchronized void destroy(){
    // Ends the slideshow thread, stops the loader and drops the references.
    stop();
    if (animator != null){
      animator.stop();
    }
    animator=null;
    if (loader != null){
      loader.stopMe();
    }
    loader=null;
    gallery=null;             
    debugFrame.addLine("destroy()");
  }

  public void update(Graphics g){
   // Overrides update
   // Automatically clears screen, removed to prevent flickering
    paint(g);                                                  
  }

}
