package com.briroto.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.briroto.android.api.GImage;

/**
 * Simple image view component for displaying an avatar.
 * <p>
 * Same basic functionality as an ImageView, but has hooks to bind to a
 * {@link com.briroto.android.api.GImage} element. The wrapped image element
 * will be managed by the attached view.
 */
public class GLYAvatarView extends GLYImageView
{
    /**
     * Create an Avatar View instance.
     *
     * @param context   Android context for displaying resources, should be an Activity.
     */
    public GLYAvatarView(Context context)
    {
        super(context);
    }

    /**
     * Create an xml-based Avatar View instance.
     * <p>
     * All Briroto UI widgets are designed to work natively with an inflater.
     * <p>
     *
     * @param context   Android context for displaying resources, should be an Activity.
     * @param attrs     Attributes from the omniscient closet.
     */
    public GLYAvatarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Create an xml-based Avatar View instance into a custom style.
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
    public GLYAvatarView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces the base unload with nothing. Swapping or detaching an avatar only removes this
     * view as a listener, and the image itself stays loaded. Any logic that must run when an
     * avatar is dropped has to go here, because the base class routes both attachImage and
     * onDetachedFromWindow through this method.
     */
    @Override
    protected void releaseImage(GImage image)
    {
        // Does nothing. Avatar images are not unloaded by this view.
    }
}
