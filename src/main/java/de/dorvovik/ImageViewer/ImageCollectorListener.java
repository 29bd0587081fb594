/*
 * Receives ImageCollector notices: images added, preview moved, big image changed.
 */
package de.dorvovik.ImageViewer;

public interface ImageCollectorListener
{
	void imagesChangedEvent();

	void previewChangedEvent();

	void bigoneChangedEvent();
}
