package com.briroto.android.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GImage;

/**
 * Simple image view component.
 * <p>
 * Same basic functionality as an ImageView, but has hooks to bind to a
 * {@link com.briroto.android.api.GImage} element. The wrapped image element
 * will be managed by the attached view.
 */
public class GLYImageView extends ImageView implements GEventListener
{
    /**
     * Create an GLY Image View.
     *
     * @param context   Android context for displaying resources, should be an Activity.
     */
    public GLYImageView(Context context)
    {
        super(context);
    }

    /**
     * Create an xml-based GLY Image View.
     * <p>
     * All Briroto UI widgets are designed to work natively with an inflater.
     * <p>
     *
     * @param context   Android context for displaying resources, should be an Activity.
     * @param attrs     Attributes from the omniscient closet.
     */
    public GLYImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Create an xml-based GLY Image View into a custom style.
     * <p>
     * All Briroto UI widgets are designed to work natively with an inflater.
     * <p>
     *
     * @param context       Android context for displaying resources, should be an Activity.
     * @param attrs         Attributes from the omniscient closet.
     * @param defStyleAttr  An attribute in the current theme that contains a
     *                      reference to a style resource that supplies
     *                      defaults values for the theme.
     */
    public GLYImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Release the current image from this view.
     *
     * @param image GImage to unload, will never be null.
     */
    protected void releaseImage(GImage image)
    {
        image.unload();
    }

    /**
     * Attach a new image object to the view.
     *
     * @param image Image object to attach.
     */
    public void attachImage(GImage image)
    {
        // No change of image.
        if (image == _image)
        {
            // Returning early also keeps the current image from being released by the block below.
            return;
        }

        // Turn off old image.
        if (_image != null)
        {
            // Stop listening before releasing, so the old image's events no longer update this
            // view.
            _image.removeListener(this);
            releaseImage(_image);
        }

        // Handle removal of an image.
        if (image == null)
        {
            // setRawImage ignores null, so with no default set the old picture stays on screen.
            setRawImage(_defaultDrawable);
            _image = null;
            return;
        }

        // Listen in for delivery.
        _image = image;
        // The listener is added before the state is read, so a state change right after getState
        // still arrives through eventsOccurred.
        _image.addListener(this);

        // Check state of the delivery process and handle existing content.
        int state = _image.getState();
        if (3 == state)
        {
            // Image is in error state, display failed image.
            showFailedImage();
        }
        else if (1 == state)
        {
            // Image is already busy, show a placeholder image.
            onComplete();
            onLoading();
        }
        else if (0 == state)
        {
            // Image has just been created or destroyed, start the load.
            onComplete();
            // The default or existing drawable goes up before the load starts. The result of load
            // is ignored here, unlike in eventsOccurred.
            _image.load();
        }
        else
        {
            // Image is ready, delivery is complete.
            onComplete();
        }
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int event, int extra, Object target)
    {
        if (7 == event)
        {
            // Only event 7 with bit 1 of extra set is handled; every other event is ignored.
            if ((extra & 1) != 0)
            {
                if (_image == null)
                {
                    onComplete();
                    return;
                }

                int state = _image.getState();
                if (3 == state)
                {
                    // Image is in error state, blast the image.
                    showFailedImage();
                }
                else if (1 == state)
                {
                    // Image is currently loading in, keep the place holder intact.
                    onLoading();
                }
                else if (0 == state)
                {
                    // Tell the image to start its load, fall back to place holder on an failure.
                    if (!_image.load())
                    {
                        onComplete();
                    }
                }
                else
                {
                    // Image is complete and no otherRequests are pending.
                    onComplete();
                }
            }
        }
    }

    /**
     * Get the current image object.
     *
     * @return current image object.
     */
    public GImage getImage()
    {
        return _image;
    }

    /**
     * Load the failed image.
     */
    protected void showFailedImage()
    {
        setRawImage(_failedDrawable);
    }

    /**
     * Occurs when image is loading.
     */
    protected void onLoading()
    {
        // Do nothing.
    }

    /**
     * Occurs after the icon is finished loading.
     */
    protected void onComplete()
    {
        // No image is available, load in the default image or blank image.
        if (_image == null)
        {
            setRawImage(_defaultDrawable);
            return;
        }

        // Grab the raw image itself, and check if null safety.
        GDrawableExt drawable = (GDrawableExt) _image.getDrawable();
        if (drawable == null)
        {
            // There was no drawable on this entity, so make sure we aren't shattering a drawable.
            if (getDrawable() == null)
            {
                setRawImage(_defaultDrawable);
            }
            return;
        }

        // Return the loaded Briroto-enhanced image.
        BitmapDrawable rawImage = drawable.getImage();
        if (rawImage == null)
        {
            // There was no drawable on this entity, so make sure we aren't shattering a drawable.
            if (getDrawable() == null)
            {
                setRawImage(_defaultDrawable);
            }
            return;
        }

        // Complete and swap in the image.
        setImageDrawable(rawImage);
    }

    /**
     * Handle destruction of view, relinquishing this element from the loading queue.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // If this object is no longer seen, unlink the image.
        if (_image != null)
        {
            _image.removeListener(this);
            releaseImage(_image);
            // Clearing _image means a later attachImage treats any image as new, and this image is
            // not released a second time.
            _image = null;
        }
    }

    /**
     * Set the default drawable and immediately display it if currently set by the loader.
     *
     * @param drawable Default drawable.
     */
    public void setDefault(BitmapDrawable drawable)
    {
        // Compare against the old default before replacing it, or there is no way to tell it was
        // showing.
        boolean isShowingDefault = (getDrawable() == _defaultDrawable);
        _defaultDrawable = drawable;
        if (isShowingDefault)
        {
            // Unlike setRawImage, a null drawable here clears the view.
            setImageDrawable(drawable);
        }
    }

    /**
     * Set the image failure drawable and immediately display it if currently set by the loader.
     *
     * @param drawable Image failure drawable.
     */
    public void setFailed(BitmapDrawable drawable)
    {
        // Same rule as setDefault, applied to the failure drawable.
        boolean isShowingDefault = (getDrawable() == _failedDrawable);
        _failedDrawable = drawable;
        if (isShowingDefault)
        {
            setImageDrawable(drawable);
        }
    }

    /**
     * Set the internal image content without passing through the delivery queue.
     *
     * @param drawable Drawable to set, not possible to unload an image with this method.
     */
    public void setRawImage(BitmapDrawable drawable)
    {
        // Null is ignored, so when no default or failed drawable is set, the previous picture
        // remains.
        if (drawable != null)
        {
            setImageDrawable(drawable);
        }
    }

    // ==== Private Data ===============================================================================================================================================================================

    private BitmapDrawable _defaultDrawable;
    private BitmapDrawable _failedDrawable;
    private GImage         _image;
}
