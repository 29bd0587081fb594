/*
 * Keeps the ordered list of gallery images and maps a sliding window of them onto a fixed row of
 * thumbnail components plus one large view. Entries arrive one at a time with a thumbnail and the
 * URL of the full image. Full images are fetched lazily, when selected or in a later bulk pass,
 * and a missing thumbnail is filled from the full image. previewStartImage is the index in the
 * first slot and bigoneImage the index in the large view, both -1 until set, and each change is
 * reported to the listener.
 */
package de.dorvovik.ImageViewer;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

public class ImageCollector
{
	private SimpleImageComponent[] thumbnailComponents;
	private SimpleImageComponent bigoneImageComponent;

	private int previewStartImage;
	private int bigoneImage;
	private int numberOfPreviews;

	private Vector allImages;
	private ImageCollectorListener myListener;

	/**
	 * One gallery entry; full stays null until loadFullImage fetches it.
	 */
	class OneImage
	{
		public Image thumb;
		public Image full;
		public String comment;
		public URL fullImageURL;

		public OneImage(Image thumb, URL u, String comment)
		{
			this.thumb = thumb;
			this.comment = comment;
			this.fullImageURL = u;
		}

		/**
		 * Synchronized with the null check, so concurrent callers load each entry once. The call
		 * blocks until the MediaTracker finishes, and an interrupt leaves full null so a later
		 * call retries.
		 */
		public synchronized void loadFullImage()
		{
			// Das Bild mit der MediaTracker-Klasse laden und auf das Ende des Ladens warten.
			if (full==null)
			{
				MediaTracker myTracker;
				myTracker = new MediaTracker(ImageViewerApplet.appletInstance);
	
				full = ImageViewerApplet.appletInstance.getImage(fullImageURL);
				myTracker.addImage(full, 0);
				
				try
				{
					ImageViewerApplet.appletInstance.showStatus("Loading image "+fullImageURL.toString());
					ImageViewerApplet.debugFrame.addLine("Loading image "+fullImageURL.toString());
					myTracker.waitForID(0);
				}
				catch (InterruptedException e)
				{
					full =  null;
					ImageViewerApplet.appletInstance.showStatus("Error!");
				}
				// An entry whose thumbnail failed to load reuses the full image as its thumbnail.
				if (thumb == null)
					thumb = full;
			}
		}
	}
		
	/**
	 * A null array means no preview slots, so the preview loops run zero times.
	 */
	public ImageCollector(SimpleImageComponent[] thumbnailComponents, SimpleImageComponent bigoneImageComponent)
	{
		this.thumbnailComponents = thumbnailComponents;
		this.bigoneImageComponent = bigoneImageComponent;
		if(thumbnailComponents == null)
			numberOfPreviews = 0;
		else
			numberOfPreviews = thumbnailComponents.length;
		allImages = new Vector();
		previewStartImage = -1;	// none
		bigoneImage = -1; // none
	}

	/**
	 * Loads every full image in order; when an entry had no thumbnail, the row is redrawn so its
	 * slot shows the substitute. An exception from one entry is swallowed so the rest still load.
	 */
	public void loadFullImages()
	{
		Enumeration e = allImages.elements();
		while(e.hasMoreElements())
		{
			try
			{
				OneImage currentImage = (OneImage) e.nextElement();
				boolean thumbNeedsUpdate = (currentImage.thumb == null);
				currentImage.loadFullImage();
				if (thumbNeedsUpdate)
					setThumbnails(previewStartImage);
			}
			catch(Exception ee){}
		}
	}

	/**
	 * Slot i shows image previewStartImage+i, e.g. with previews starting at 8 a click in slot 2
	 * selects image 10.
	 */
	public void mouseDownEvent(int x, int y)
	{
		for(int i = 0; i < numberOfPreviews; i++)
		{
			if(thumbnailComponents[i].withinMyRect(x, y))
				setBigone(i+previewStartImage);
		}
	}

	private synchronized void setBigone(int theImage)
	{
		// Indexes at or past the end, such as clicks on empty slots, are ignored.
		if (theImage < getNoImages())
		{
			OneImage imageToSet = (OneImage) allImages.elementAt(theImage);
			boolean thumbNeedsUpdate = (imageToSet.thumb == null);
			imageToSet.loadFullImage();	// load full images only when somebody needs it
			if (thumbNeedsUpdate)
				setThumbnails(previewStartImage);
			bigoneImageComponent.setImage(imageToSet.full);
	
			bigoneImage = theImage;
			// The listener must already be set here, since it is called without a null check.
			myListener.bigoneChangedEvent();
		}
	}

	public void setListener(ImageCollectorListener myListener)
	{
		this.myListener = myListener;
	}

	public int getNoImages()
	{
		return allImages.size();
	}

	public void addImage(Image thumb, URL full, String comment)
	{
		allImages.addElement(new OneImage(thumb, full, comment));	// add to Vector
		if(myListener != null)
			myListener.imagesChangedEvent();
		int newImage = getNoImages()-1;
		// Refreshes the row only when the new index is inside the visible window, e.g. start 4
		// with 4 slots refreshes for images 4 to 7.
		if(newImage >= previewStartImage && newImage < previewStartImage+numberOfPreviews)
			setThumbnails(previewStartImage);
	}

	public void paintPreviewImages(Graphics g)
	{
		if(previewStartImage >= 0)
		{
			for(int i = 0; i < numberOfPreviews; i++)
				thumbnailComponents[i].paint(g);
		}
	}

	public void paintBigoneImage(Graphics g)
	{
		if(bigoneImage >= 0 && bigoneImageComponent != null)
			bigoneImageComponent.paint(g);
	}

	private void setThumbnails(int startImage)
	{
		for(int i = 0; i < numberOfPreviews; i++)
		{
			if(startImage+i < getNoImages())
				thumbnailComponents[i].setImage(((OneImage) allImages.elementAt(startImage+i)).thumb);
			else
				thumbnailComponents[i].setImage(null);
		}
		previewStartImage = startImage;
		if(myListener != null)
			myListener.previewChangedEvent();
	}

	public void setPreviewFirst()
	{
		if(getNoImages() > 0)
			setThumbnails(0);
	}


	public void setPreviewNext()
	{
		// Advances a whole page; nothing happens when that page would start past the last image.
		int nextImage = previewStartImage + numberOfPreviews;
		if(nextImage < getNoImages())
			setThumbnails(nextImage);
	}


	public void setPreviewPrevious()
	{
		int nextImage = previewStartImage - numberOfPreviews;
		if(nextImage < 0)
			nextImage = 0;
		setThumbnails(nextImage);
	}


	public void setPreviewLast()
	{
		// Starts the last page so it ends on the last image, e.g. 10 images and 4 slots start at
		// 6; with fewer images than slots it starts at 0.
		int nextImage = getNoImages() - numberOfPreviews;
		if(nextImage < 0)
			nextImage = 0;
		setThumbnails(nextImage);
	}


	public void nextImage()
	{
		if(getNoImages() > 0)
		{
			// Wraps from the last image to the first; from the initial -1 it starts at 0. The row
			// then scrolls so the selected image sits in the first slot.
			int nextImage = bigoneImage + 1;
			if(nextImage >= getNoImages())
				nextImage = 0;
			setBigone(nextImage);
			setThumbnails(nextImage);
		}
	}


	public void playStop()
	{
	}


	public void bigoneFrame()
	{
		if(bigoneImage >= 0) // only when there's a bigone image
		{
			try
			{
				URL bigoneImageURL = ((OneImage) allImages.elementAt(bigoneImage)).fullImageURL;
				// Opens the full image URL in the browser target named bigone through the applet
				// context.
				ImageViewerApplet.appletInstance.getAppletContext().showDocument(bigoneImageURL,"bigone");
			}
			catch(Exception e){}
		}
	}


	public String getPreviewInfo()
	{
		int stopImage = previewStartImage + numberOfPreviews;
		if(stopImage > getNoImages())
			stopImage = getNoImages();
		// Shows a one-based range, e.g. start 4 with 4 slots and 6 images gives 5-6 / 6.
		return (previewStartImage+1) + "-" + stopImage + " / " + getNoImages();
	}


	public String getBigoneInfo()
	{
		String s = "";
		if(bigoneImage >= 0)
		{
			Image bigone =  ((OneImage) allImages.elementAt(bigoneImage)).full;
			// A null observer gives -1 for a dimension that is not yet known.
			s = bigone.getWidth(null) + "x" + bigone.getHeight(null);
		}
		return s;
	}

	public String getBigoneComment()
	{
		String s = "";
		if(bigoneImage >= 0)
			s = ((OneImage) allImages.elementAt(bigoneImage)).comment;
		return s;
	}
}
