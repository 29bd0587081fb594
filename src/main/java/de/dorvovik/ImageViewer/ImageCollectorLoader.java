package de.dorvovik.ImageViewer;

import java.awt.Image;
import java.awt.MediaTracker;
import java.io.DataInputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Thread that reads comments and the image list, loads thumbnails one by one into the gallery,
 * then loads all full images.
 */
public class ImageCollectorLoader extends Thread
{
	private ImageCollector gallery;		// Holds our images after load

	private String prefixImages;
	private String prefixThumbnails;
	private String imageType;
	private String[] comments;
	private int numberOfImages;

	private URL homeURL;
	private String imageListURI;	// Filename of the ImageList
	private String commentsURI;		// Filename of the CommentsList
	private String imageFolderURI;	// Folder which contains images (if no image-list is present)

	private ImageViewerApplet runningApplet;	// the creating applet

	private MediaTracker tracker;

	private boolean stopRequested;

	public ImageCollectorLoader(ImageCollector gallery, URL homeURL, String imageListURI, String commentsURI, String imageFolderURI, 
								String prefixImages, String prefixThumbnails, String imageType, int numberOfImages, ImageViewerApplet runningApplet)
	{
		super();
		this.gallery = gallery;
		this.homeURL = homeURL;
		this.imageListURI = imageListURI;
		this.commentsURI = commentsURI;
		this.imageFolderURI = imageFolderURI;
		this.runningApplet = runningApplet;
		this.prefixImages = prefixImages;
		this.prefixThumbnails = prefixThumbnails;
		this.imageType = imageType;
		this.numberOfImages = numberOfImages;
		comments = new String[numberOfImages];
		stopRequested = false;
	}

	// Returns the part of str with index number, parts being split by separator
	private String sub_str(String str, char separator, int number)
	{
		// Parts count from 0. If number exceeds the separators, the last part is returned, e.g.
		// ("a b", ' ', 5) gives "b".
		int i=0;
		int length, anf, end, zaehl;
		boolean done;

		anf=0;
		end=0;
		zaehl=number;
		done=false;

		length = str.length();
		i=0;

		while(!done)
		{
			i=str.indexOf(separator, anf);
			if(i<0)
			{
				end=length;
				done=true;
			}
			else
			{
				if(zaehl==0)
				{
					end = i;
					done = true;
				}
				else
				{
					anf = i+1;
					zaehl--;
				}
			}
		}
		return (str.substring(anf, end));
	}

	public synchronized void stopMe()
	{
		// Checked only before each thumbnail. The full-image pass after the loop still runs.
		stopRequested = true;
	}
	
	public void run()
	{
		// Images are loaded completely by tracker.addImage, tracker.waitForID

		tracker = new MediaTracker(runningApplet);
		runningApplet.getGraphics();

		// Load Comments
		try
		{
			DataInputStream str;
			// Names are appended to homeURL as plain text, not resolved as relative URLs.
			URL u = new URL(homeURL.toString() + commentsURI);
			str = new DataInputStream (u.openStream());
			String SingleLine;

			// Until end of file
			// read new content for each element
			while ((SingleLine = str.readLine())!=null)
			{
				// Lines look like "3:text". The comment is everything after the first colon, and
				// numbers outside 0..numberOfImages-1 are ignored. Any parse error ends reading
				// the whole file.
				int imageNumber = Integer.parseInt(sub_str(SingleLine, ':', 0));
				if(imageNumber >= 0 && imageNumber < numberOfImages)
					comments[imageNumber] = SingleLine.substring(SingleLine.indexOf(':')+1);
			}
			str.close();
		}
		catch(Exception e) { }

		// In this array: [0][x] Full Images; [1][x] Thumbnails
		String[][] imageList = new String[2][numberOfImages];

		// ImageList read.
		int imagesActuallyLoaded = 0;
		// With no list name, file names are built from the index starting at 0, e.g. prefix "img"
		// and type "jpg" give imageFolderURI + "img3.jpg".
		if(imageListURI.length() <= 0)
		{
			for(int i=0; i<numberOfImages; i++)
			{
				imageList[1][i] = imageFolderURI + prefixThumbnails + i + "." + imageType;
				imageList[0][i] = imageFolderURI + prefixImages + i + "." + imageType;
			}
		}
		else
		{
			try
			{
				DataInputStream str;
				URL u = new URL(homeURL.toString() + imageListURI);
				str = new DataInputStream (u.openStream());
				String SingleLine;

				// Until end of file
				// read new content for each element
				while ((SingleLine = str.readLine()) != null && imagesActuallyLoaded<numberOfImages)
				{
					// Each list line is "full thumbnail", separated by a space.
					imageList[0][imagesActuallyLoaded] = sub_str(SingleLine, ' ', 0);
					imageList[1][imagesActuallyLoaded] = sub_str(SingleLine, ' ', 1);
					imagesActuallyLoaded++;
				}
				str.close();
			}
			catch(Exception e) { }
			if(imagesActuallyLoaded < numberOfImages)
				ImageViewerApplet.debugFrame.addLine("ImageList error.");
			// The count shrinks to the lines actually read, so a short or missing list gives fewer
			// images.
			numberOfImages = imagesActuallyLoaded;
		}

		int i=0;
		while(i<numberOfImages && !stopRequested)
		{
			Image thumb = runningApplet.getImage (homeURL, imageList[1][i]);
			// The tracker ID equals the index, so each wait covers only this thumbnail.
			tracker.addImage(thumb, i);		// load image thumbnails and wait for them
			try
			{
				runningApplet.showStatus("Loading thumbnail "+(i+1)+"/"+numberOfImages);
				ImageViewerApplet.debugFrame.addLine("Loading thumbnail "+(i+1)+"/"+numberOfImages);
				tracker.waitForID(i);
			}
			catch (InterruptedException e)
			{
				runningApplet.showStatus("Tracker Error!");
			}
			// A failed thumbnail is passed on as null; loadFullImage later substitutes the full
			// image.
			if(tracker.isErrorID(i)) thumb = null;
			// If the URL is malformed we show an error and continue to try to load other images
			try
			{
				URL bigImgURL = new URL(homeURL.toString()+imageList[0][i]);

				gallery.addImage(thumb, bigImgURL, comments[i]);
			}
			catch (MalformedURLException e) { runningApplet.showStatus("URL Error!"); }

			i++;
		}
		runningApplet.showStatus("Thumbnails loaded.");

		// Then load the full images
		gallery.loadFullImages();
	}
}
