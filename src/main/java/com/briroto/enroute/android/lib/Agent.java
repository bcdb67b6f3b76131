/*
 * Holds one agent parsed from a keyed GPrimitive payload. The constructor reads the id, names,
 * email, role and tag lists, nested briroto credentials, shift state, travel mode and remote
 * logging flag into fields, and keeps the primitive for asPrimitive. merge folds another agent's
 * primitive into the stored one, then replaces every parsed field except the id with the other
 * agent's values. The only other mutators set the avatar URL and the shift flag; the remaining
 * methods return fields.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GAgent;

class Agent implements GAgentPrivate
{
    /**
     * Raw payload returned by asPrimitive; merge folds other payloads into it, but the two setters
     * below change only their fields.
     */
    private GPrimitive _primitive;
    private long _id;
    private String _name;
    private String _displayName;
    private String _email;
    private GVector<String> _roles;
    private GVector<String> _tags;
    private String _brirotoUsername;
    private String _brirotoPassword;
    private String _brirotoDeviceId;
    private boolean _isOnShift;
    private long _onShiftModified;
    private String _defaultTravelMode;
    private boolean _remoteLoggingEnabled;
    private String _brirotoAvatarUrl;

    public Agent(GPrimitive primitive) {
        _primitive = primitive;
        _id = primitive.getLong(StringLookup.str("_id"));
        _name = primitive.getString(StringLookup.str("name"));
        _displayName = primitive.getString(StringLookup.str("display_name"));
        _email = primitive.getString(StringLookup.str("email"));

        // Each array element is read with getString(); a missing "roles" entry leaves an empty
        // list rather than null, and merge refills this same list, so getRoles never returns null.
        _roles = new GVector<String>();
        GPrimitive _roles_primitive = primitive.get(StringLookup.str("roles"));
        if (_roles_primitive != null) {
            for(GPrimitive role : _roles_primitive.getArray()) {
                _roles.addElement(role.getString());
            }
        }

        // Same handling for tags: no "tags" entry gives an empty list.
        _tags = new GVector<String>();
        GPrimitive _tags_primitive = primitive.get(StringLookup.str("tags"));
        if (_tags_primitive != null) {
            for(GPrimitive role : _tags_primitive.getArray()) {
                _tags.addElement(role.getString());
            }
        }

        GPrimitive _briroto_primitive = primitive.get(StringLookup.str("briroto"));
        // Without a "briroto" object, username, password and device id stay null.
        if (_briroto_primitive != null) {
            _brirotoUsername = _briroto_primitive.getString(StringLookup.str("username"));
            _brirotoPassword = _briroto_primitive.getString(StringLookup.str("password"));
            _brirotoDeviceId = _briroto_primitive.getString(StringLookup.str("device_id"));
        }

        // Absent keys fall back to false, so a payload without "on_shift" reads as off shift.
        _isOnShift = false;
        if (primitive.hasKey(StringLookup.str("on_shift")))
            _isOnShift = primitive.getBool(StringLookup.str("on_shift"));

        // A payload without the modification time yields 0.
        _onShiftModified = 0L;
        if (primitive.hasKey(StringLookup.str("on_shift_last_modified")))
            _onShiftModified = primitive.getLong(StringLookup.str("on_shift_last_modified"));

        // No default here: without "travel_mode", _defaultTravelMode stays null.
        if (primitive.hasKey(StringLookup.str("travel_mode"))) {
            _defaultTravelMode = primitive.getString(StringLookup.str("travel_mode"));
        }

        _remoteLoggingEnabled = false;
        if (primitive.hasKey(StringLookup.str("remote_logging")))
            _remoteLoggingEnabled = primitive.getBool(StringLookup.str("remote_logging"));

        // The avatar URL is not in the payload. Only setBrirotoAvatarUrl or merge sets it.
        _brirotoAvatarUrl = null;
    }

    @Override
    public void merge(GAgent otherAgent) {
        // The raw payload is merged first; the parsed fields are then copied from the other object
        // rather than re-read from the merged primitive.
        _primitive.merge(otherAgent.asPrimitive(), false);

        // The cast requires otherAgent to implement GAgentPrivate; any other GAgent throws
        // ClassCastException here, after the primitive merge above has already run.
        GAgentPrivate other = (GAgentPrivate)otherAgent;
        _name = other.getName();
        _displayName = other.getDisplayName();
        _email = other.getEmail();

        // The lists are cleared and refilled in place, so a GArray returned earlier by getRoles or
        // getTags sees the new contents: roles [a, b] merged with [c] become [c].
        _roles.removeAllElements();
        for (String role : other.getRoles())
            _roles.addElement(role);

        _tags.removeAllElements();
        for (String role : other.getTags())
            _tags.addElement(role);

        _brirotoUsername = other.getBrirotoUsername();
        _brirotoDeviceId = other.getBrirotoDeviceId();
        _brirotoPassword = other.getBrirotoPassword();
        // Copied even when null, so a merge can clear a URL set earlier through
        // setBrirotoAvatarUrl.
        _brirotoAvatarUrl = other.getBrirotoAvatarUrl();

        _isOnShift = other.isOnShift();
        _onShiftModified = other.getOnShiftModified();
        _defaultTravelMode = other.getDefaultTravelMode();
        _remoteLoggingEnabled = other.isRemoteLoggingEnabled();
    }

    @Override
    public void setBrirotoAvatarUrl(String brirotoAvatarUrl) {
        _brirotoAvatarUrl = brirotoAvatarUrl;
    }

    @Override
    public void setOnShift(boolean isOnShift) {
        // Only the field changes; asPrimitive still carries the payload's earlier "on_shift"
        // value.
        _isOnShift = isOnShift;
    }


    // GAgent
    @Override
    public GPrimitive asPrimitive() {
        return _primitive;
    }

    @Override
    public long getId() {
        return _id;
    }

    @Override
    public String getName() { return _name; }

    @Override
    public String getDisplayName() {
        return _displayName;
    }

    @Override
    public String getEmail() {
        return _email;
    }

    @Override
    public GArray<String> getRoles(){
        // Returns the live list itself, not a copy.
        return _roles;
    }

    @Override
    public GArray<String> getTags(){
        return _tags;
    }

    @Override
    public String getBrirotoUsername(){
        return _brirotoUsername;
    }

    @Override
    public String getBrirotoPassword(){
        return _brirotoPassword;
    }

    @Override
    public String getBrirotoDeviceId(){
        return _brirotoDeviceId;
    }

    @Override
    public String getBrirotoAvatarUrl() { return _brirotoAvatarUrl; }

    @Override
    public boolean isOnShift() { return _isOnShift; }

    @Override
    public long getOnShiftModified() { return _onShiftModified; }

    @Override
    public String getDefaultTravelMode() { return _defaultTravelMode; }

    @Override
    public boolean isRemoteLoggingEnabled() {
        return _remoteLoggingEnabled;
    }
}
