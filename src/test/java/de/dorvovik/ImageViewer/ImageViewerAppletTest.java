/*
 * Runs the image viewer applet end to end against a small HTTP server on a loopback port, which
 * serves files under site/ and any bytes placed in extra first. Each test starts a fresh applet in
 * a visible Frame, with a Host standing in for the browser. The parameters come from the param
 * tags of site/index.html, with some of them overridden. Tests then click at fixed coordinates and
 * poll. They check status messages, the paths the server was asked for, and pixels from painting
 * the applet into an off-screen image. They finish by stopping and destroying the applet.
 */
package de.dorvovik.ImageViewer;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The jobs of the applet, each run as its host runs it: in a Frame on a display, with the parameters of
 * site/index.html, fed over loopback from site/ (and from extra, for what one test alone serves).
 */
public class ImageViewerAppletTest {
  /**
   * Colours of the served test pictures, compared with painted pixels after masking off alpha;
   * BACKGR is the face background, so an empty slot or margin reads as BACKGR.
   */
  static final int RED=0xC83232, GREEN=0x32A046, BLUE=0x3246C8, ORANGE=0xE6A01E, PURPLE=0x8C3CB4, BACKGR=0xF0F0E0;
  /**
   * Keyed by request path and checked before site/; nothing removes entries, so a path put here by
   * one test is still served in the tests that run after it.
   */
  static final Map<String,byte[]> extra=new HashMap<>();
  /**
   * A Vector, because the server's handler thread appends while the test thread reads; it is
   * cleared on every start, so it holds only requests made since that start.
   */
  static final List<String> served=new Vector<>();
  static String home;

  private Host host;
  private ImageViewerApplet applet;
  private Frame frame;

  /** Plays the applet's host: parameters, document base, images, status line and showDocument */
  static class Host implements AppletStub, AppletContext {
    /**
     * Filled by start; a parameter mapped to null reads back as null, the same as one the page
     * never set.
     */
    final Map<String,String> params=new HashMap<>();
    /**
     * Vector because applet threads report status while the test thread polls the list.
     */
    final List<String> status=new Vector<>();
    final List<String> documents=new Vector<>();

    public boolean isActive(){ return true; }
    /**
     * Document base and code base are the same page URL, so relative names like /lines.xml resolve
     * against the server root.
     */
    public URL getDocumentBase(){ return getCodeBase(); }
    public URL getCodeBase(){
      try{ return new URL(home+"/index.html"); }catch(IOException e){ throw new RuntimeException(e); }
    }
    public String getParameter(String name){ return params.get(name); }
    public AppletContext getAppletContext(){ return this; }
    public void appletResize(int width,int height){}
    public AudioClip getAudioClip(URL url){ return null; }
    public Image getImage(URL url){ return Toolkit.getDefaultToolkit().createImage(url); }
    public Applet getApplet(String name){ return null; }
    public Enumeration<Applet> getApplets(){ return Collections.emptyEnumeration(); }
    public void showDocument(URL url){ showDocument(url,"_self"); }
    /**
     * Records url and target joined by a space; the one-argument form records the target as _self.
     */
    public void showDocument(URL url,String target){ documents.add(url+" "+target); }
    public void showStatus(String text){ status.add(text); }
    public void setStream(String key,InputStream stream){}
    public InputStream getStream(String key){ return null; }
    public Iterator<String> getStreamKeys(){ return null; }
  }

  @BeforeClass
  public static void serveSite() throws IOException {
    // Port 0 lets the system pick a free port; the real port is read back into home after start.
    HttpServer server=HttpServer.create(new InetSocketAddress("localhost",0),0);
    server.createContext("/",exchange->{
      String path=exchange.getRequestURI().getPath();
      served.add(path);
      File file=new File("site",path);
      byte[] body=extra.containsKey(path) ? extra.get(path) : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
      // A missing path gets 404 with length -1, meaning no body, so the body is written only when
      // one exists.
      exchange.sendResponseHeaders(body==null ? 404 : 200,body==null ? -1 : body.length);
      if(body!=null){
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
    home="http://localhost:"+server.getAddress().getPort();
  }

  /** Starts the applet as the page does, with some of its parameters changed */
  private void start(String... changed) throws IOException {
    host=new Host();
    served.clear();
    // Only tags written exactly as param name then value, in double quotes, are matched; a tag
    // laid out any other way is silently dropped.
    Matcher m=Pattern.compile("<param name=\"(\\w+)\" value=\"([^\"]*)\">").matcher(new String(Files.readAllBytes(Paths.get("site/index.html"))));
    while(m.find()){
      host.params.put(m.group(1),m.group(2));
    }
    // changed holds name,value pairs; an odd count would throw on changed[i+1].
    for(int i=0;i<changed.length;i+=2){
      host.params.put(changed[i],changed[i+1]);
    }
    applet=new ImageViewerApplet();
    applet.setStub(host);
    // The applet is laid out by hand at 480x420 inside a null-layout frame, matching the size shot
    // paints and every coordinate the tests use.
    applet.setBounds(0,0,480,420);
    frame=new Frame();
    frame.setLayout(null);
    frame.add(applet);
    frame.setSize(500,460);
    frame.setVisible(true);
    // init and start run only after the frame is visible, as the host page would call them.
    applet.init();
    applet.start();
  }

  private void loaded(String... changed) throws IOException {
    start(changed);
    // Waits until the loader reports Thumbnails loaded., so tests begin with all thumbnails
    // fetched.
    see("thumbnails loaded",()->host.status.contains("Thumbnails loaded."));
  }

  @After
  public void leave(){
    // Also called inside tests between restarts; @After then runs it again on the last applet.
    frame.dispose();
    applet.stop();
    applet.destroy();
  }

  private static void see(String what,BooleanSupplier ok){
    // Polls up to 100 times, 100 ms apart, giving about 10 seconds, then asserts one final
    // reading, so a condition that becomes true late still passes.
    for(int i=0;i<100 && !ok.getAsBoolean();i++){
      try{ Thread.sleep(100); }catch(InterruptedException e){}
    }
    assertTrue(what,ok.getAsBoolean());
  }

  private BufferedImage shot(){
    BufferedImage img=new BufferedImage(480,420,BufferedImage.TYPE_INT_RGB);
    // Calls paint directly on an off-screen image, so pixels do not depend on what the screen
    // shows.
    applet.paint(img.getGraphics());
    return img;
  }

  private int rgb(int x,int y){
    return shot().getRGB(x,y)&0xFFFFFF;
  }

  /** The rect shows just this text, drawn as the text components draw it, on the background colour */
  private boolean shows(int x,int y,int xw,int yw,String text){
    BufferedImage is=shot(),should=new BufferedImage(480,420,BufferedImage.TYPE_INT_RGB);
    Graphics g=should.getGraphics();
    g.setColor(ImageViewerApplet.backgrColor);
    g.fillRect(0,0,480,420);
    g.setColor(ImageViewerApplet.fontColor);
    // The text baseline is y plus FONT_HEIGHT, so y is the top of the rect; with empty text the
    // rect must be plain background.
    g.drawString(text,x,y+ImageViewerApplet.FONT_HEIGHT);
    // Only the rect x..x+xw-1, y..y+yw-1 is compared; pixels outside it may differ freely.
    for(int i=x;i<x+xw;i++){
      for(int j=y;j<y+yw;j++){
        if(is.getRGB(i,j)!=should.getRGB(i,j)){
          return false;
        }
      }
    }
    return true;
  }

  private boolean previewInfo(String text){
    return shows(290,10,180,20,text);
  }

  private void click(int x,int y){
    // Only MOUSE_PRESSED is sent, with button 1 and one click, so the applet must react on press.
    applet.dispatchEvent(new MouseEvent(applet,MouseEvent.MOUSE_PRESSED,System.currentTimeMillis(),0,x,y,1,false,MouseEvent.BUTTON1));
  }

  private void command(String id){
    String[] ids={"previewFirst","previewPrevious","previewNext","previewLast"};
    int i=Arrays.asList(ids).indexOf(id);
    // The four paging commands sit at x = 20, 65, 110, 155 on y = 90, play/stop at 200, and any
    // other id, such as bigoneFrame, at 270.
    click(i>=0 ? 20+45*i : id.equals("previewPlayStop") ? 200 : 270,90);
  }

  private void thumbnails(int... colours){
    for(int i=0;i<colours.length;i++){
      // Slot i is sampled at x = 50 + 90*i, y = 15; for three colours that is x = 50, 140, 230.
      int x=50+90*i,colour=colours[i];
      see("thumbnail "+i,()->rgb(x,15)==colour);
    }
  }

  @Test
  public void startReadsTheFaceAndStartsTheLoader() throws IOException {
    String face=new String(Files.readAllBytes(Paths.get("site/face.xml")));
    // Splits the font tag across a line break so the face must still be read when an element spans
    // lines.
    extra.put("/lines.xml",face.replace("<font color","<font\ncolor").getBytes());
    start("faceURI","/lines.xml");
    assertEquals(new Color(0x202060),ImageViewerApplet.fontColor);
    assertEquals(new Color(BACKGR),ImageViewerApplet.backgrColor);
    see("loader started",()->host.status.contains("Loading thumbnail 1/5"));
    see("command label",()->shows(190,80,60,20,"Play"));
  }

  @Test
  public void startShowsWhatIsWrong() throws IOException {
    extra.put("/empty.xml","<face/>".getBytes());
    // Each row is parameter, bad value, and the error text expected across the top 20 pixels of
    // the applet.
    String[][] cases={{"numberOfPictures","five","Error: numberOfPictures"},{"waitMs","soon","Error: MS_WAIT"},
      {"faceURI","/empty.xml","Error creating UI"},{"faceURI","/none.xml","Error: java.io.FileNotFoundException: "+home+"/none.xml"}};
    for(String[] c:cases){
      start(c[0],c[1]);
      see(c[2],()->shows(0,0,480,20,c[2]));
      leave();
    }
    // No list and no folder: the applet is expected to write No Images. to the debug frame and to
    // report no status at all.
    start("imageListURI","","imageFolderURI",null);
    assertTrue(ImageViewerApplet.debugFrame.textArea1.getText().contains("No Images."));
    assertEquals(Collections.emptyList(),host.status);
  }

  @Test
  public void galleryFromList() throws IOException {
    loaded();
    for(int i=1;i<5;i++){
      // indexOf gives -1 for a missing message, so this also fails if any of the five counts was
      // never reported.
      assertTrue(host.status.indexOf("Loading thumbnail "+i+"/5")<host.status.indexOf("Loading thumbnail "+(i+1)+"/5"));
    }
    thumbnails(RED,GREEN,BLUE);
    assertTrue(served.containsAll(Arrays.asList("/images.txt","/comments.txt","/pictures/th_0.png","/pictures/th_4.png")));
    see("previewInfo",()->previewInfo("1-3 / 5"));
    see("full images",()->host.status.contains("Loading image "+home+"/pictures/pic4.png"));
    leave();
    // Asks for 7 pictures yet expects the count still to read 5/5 with no URL error.
    loaded("numberOfPictures","7");
    assertTrue(host.status.contains("Loading thumbnail 5/5") && !host.status.contains("URL Error!"));
  }

  @Test
  public void galleryFromFolder() throws IOException {
    // Null list and debug-box parameters switch to loading from the folder, so th_4 beyond the 4
    // requested must never be fetched.
    loaded("imageListURI",null,"debugBox",null,"numberOfPictures","4");
    thumbnails(RED,GREEN,BLUE);
    assertTrue(served.containsAll(Arrays.asList("/pictures/th_0.png","/pictures/th_3.png")));
    assertFalse(served.contains("/images.txt") || served.contains("/pictures/th_4.png"));
    see("previewInfo",()->previewInfo("1-3 / 4"));
  }

  @Test
  public void commandsPageThroughTheThumbnails() throws IOException {
    loaded();
    command("previewNext");
    // The second page holds pictures 4 and 5, leaving the third slot as background.
    thumbnails(ORANGE,PURPLE,BACKGR);
    see("next",()->previewInfo("4-5 / 5"));
    command("previewPrevious");
    see("previous",()->previewInfo("1-3 / 5"));
    command("previewLast");
    // Last shows a full page ending at picture 5, that is 3-5, not 4-5.
    thumbnails(BLUE,ORANGE,PURPLE);
    see("last",()->previewInfo("3-5 / 5"));
    command("previewFirst");
    thumbnails(RED);
    see("first",()->previewInfo("1-3 / 5"));
  }

  @Test
  public void pagingStopsAtBothEnds() throws IOException {
    loaded();
    command("previewPrevious");
    see("previous at the first",()->previewInfo("1-3 / 5"));
    command("previewNext");
    command("previewNext");
    see("next at the last",()->previewInfo("4-5 / 5"));
    leave();
    loaded("numberOfPictures","2");
    command("previewLast");
    see("last of fewer than the thumbnails",()->previewInfo("1-2 / 2"));
  }

  @Test
  public void clickedThumbnailShowsBigWithSizeAndComment() throws IOException {
    loaded();
    click(140,40);
    // 240x320 is upright, so the picture is centred with background on both sides inside the big
    // rect.
    see("scaled into the rect",()->rgb(170,180)==GREEN && rgb(40,180)==BACKGR);
    see("size",()->shows(10,360,320,20,"240x320"));
    see("comment",()->shows(10,385,460,20,"Green meadow: upright"));
    click(230,40);
    see("big one",()->rgb(15,115)==BLUE);
    see("size",()->shows(10,360,320,20,"400x300"));
    see("no comment",()->shows(10,385,460,20,""));
  }

  @Test
  public void slideshowShowsEachImageAndStartsAgain() throws IOException {
    loaded("waitMs","100");
    command("previewPlayStop");
    assertTrue(host.status.contains("Starting slideshow."));
    // Reaching the last picture also moves the thumbnails, so the page starts at picture 5.
    see("the last, thumbnails following",()->rgb(170,180)==PURPLE && rgb(50,15)==PURPLE && previewInfo("5-5 / 5"));
    see("the first again",()->rgb(170,180)==RED && rgb(50,15)==RED);
    command("previewPlayStop");
    assertTrue(host.status.contains("Stopping slideshow"));
    // After stopping, the shown image must stay the same for 500 ms, five times waitMs.
    int shown=rgb(170,180);
    try{ Thread.sleep(500); }catch(InterruptedException e){}
    assertEquals(shown,rgb(170,180));
  }

  @Test
  public void bigoneFrameHandsTheBigImageToTheHost() throws IOException {
    loaded();
    // Both the command button and the direct call are tried; with no picture chosen neither may
    // reach the host.
    command("bigoneFrame");
    applet.bigoneFrame();
    assertEquals(Collections.emptyList(),host.documents);
    click(50,40);
    command("bigoneFrame");
    applet.bigoneFrame();
    String shown=home+"/pictures/pic0.png bigone";
    assertEquals(Arrays.asList(shown,shown),host.documents);
  }

  @Test
  public void debugBoxOutlinesEveryComponent() throws IOException {
    loaded("debugBox","true");
    click(50,40);
    // Sample points on the grey outline of each kind of component, in the order named after the
    // line.
    int[][] corners={{90,70},{330,350},{470,30},{250,100}}; // thumbnail, bigone, text, command
    for(int[] c:corners){
      see("box at "+c[0]+","+c[1],()->rgb(c[0],c[1])==0x808080);
    }
  }

  @Test
  public void faceImagesLieUnderAndOverEverything() throws IOException {
    // The mask is fully transparent except a magenta 40x40 square at the top left; the background
    // is a tenth of the applet size in cyan.
    BufferedImage mask=new BufferedImage(480,420,BufferedImage.TYPE_INT_ARGB),backgr=new BufferedImage(48,42,BufferedImage.TYPE_INT_RGB);
    Graphics g=mask.getGraphics();
    g.setColor(Color.MAGENTA);
    g.fillRect(0,0,40,40);
    g=backgr.getGraphics();
    g.setColor(Color.CYAN);
    g.fillRect(0,0,48,42);
    extra.put("/mask.png",png(mask));
    extra.put("/backgr.png",png(backgr));
    String face=new String(Files.readAllBytes(Paths.get("site/face.xml")));
    // Fills the empty mask and background names in the site's face with the two images served
    // above.
    extra.put("/images.xml",face.replace("<mask name=\"\"/>","<mask name=\"/mask.png\"/>").replace("<background name=\"\"/>","<background name=\"/backgr.png\"/>").getBytes());
    loaded("faceURI","/images.xml");
    // Magenta at 20,20 but red at 50,20 shows the mask is drawn above the first thumbnail and lets
    // it show through where transparent.
    see("mask over the first thumbnail",()->rgb(20,20)==0xFF00FF && rgb(50,20)==RED);
    see("background image",()->rgb(470,410)==0x00FFFF);
  }

  private static byte[] png(BufferedImage img) throws IOException {
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    ImageIO.write(img,"png",out);
    return out.toByteArray();
  }

  @Test
  public void stopAndDestroyEndTheSlideshowAndTheLoader() throws Exception {
    // 1000 pictures keep the loader busy, so it is still running when stop and destroy are called.
    start("imageListURI","","numberOfPictures","1000");
    see("loading",()->host.status.contains("Loading thumbnail 3/1000"));
    command("previewPlayStop");
    // The private thread fields are read before stop and destroy, so their later state can still
    // be checked.
    Thread animator=(Thread)field("animator"),loader=(Thread)field("loader");
    applet.stop();
    applet.destroy();
    animator.join(2000);
    loader.join(5000);
    assertFalse(animator.isAlive());
    assertFalse(loader.isAlive());
    // The loader must stop early, never reaching the last picture.
    assertFalse(host.status.contains("Loading thumbnail 1000/1000"));
  }

  private Object field(String name) throws Exception {
    Field f=ImageViewerApplet.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(applet);
  }
}
