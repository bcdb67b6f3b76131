/*
 * Converts domain objects into GPrimitive trees built through CoreFactory, in the shape they would
 * have after being serialized and then parsed from JSON. The entry point valueToPrimitive picks a
 * parse method by runtime type. Each parse method writes fixed keys, and it converts each value by
 * calling valueToPrimitive again, so nested objects, lists and arrays recurse until plain values
 * are reached. An optional options GPrimitive travels only down the operation, session, task,
 * ticket, track and pickup paths. There, the presence of the keys ticket_light, truncate_locations
 * and with_items trims the output. All methods are static and the class holds no fields.
 */
package com.briroto.enroute.android.api;

import com.briroto.android.api.GChatMessage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPickupArrivalData;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GPredefinedMessage;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GList;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GLinkedList;

/**
 * The ObjectEncoder is a utility class that assists with the serialization of E* objects.
 *
 */

public class ObjectEncoder
    implements GCommon
{
    /**
     * Translates the provided value into the same form it would take if
     * there were serialized and then parsed from JSON.
     *
     * @param value The value to convert.
     *
     * @return The serialized value.
     */
    public static GPrimitive valueToPrimitive(Object value)
    {
        // Passing null options means none of the trimming keys are seen, so tickets, tracks and
        // pickups reached from here are encoded in full.
        return valueToPrimitive(value, null);
    }

    /**
     * Dispatches by runtime type, and the first matching instanceof wins, so a value that
     * implements several of these types is encoded by the earliest branch. A null value matches no
     * branch, since instanceof is false for null, and like any unlisted type it reaches the
     * fallback primitive at the end. Only the operation, session, task, ticket, track and pickup
     * branches receive options; the other branches drop them.
     */
    public static GPrimitive valueToPrimitive(Object value, GPrimitive options)
    {
        if (value instanceof GPlace)
        {
            return parsePlace((GPlace) value);
        }
        else if (value instanceof GLocation)
        {
            return parseLocation((GLocation) value);
        }
        else if (value instanceof GAgent)
        {
            return parseAgent((GAgent) value);
        }
        else if (value instanceof GGlobalConfig)
        {
            return parseGlobalConfig((GGlobalConfig) value);
        }
        else if (value instanceof GInvite)
        {
            return parseInvite((GInvite) value);
        }
        else if (value instanceof GLatLng)
        {
            return parseLatLng((GLatLng) value);
        }
        else if (value instanceof GOperation)
        {
            return parseOperation((GOperation) value, options);
        }
        else if (value instanceof GOrganization)
        {
            return parseOrganization((GOrganization) value);
        }
        else if (value instanceof GOrgConfig)
        {
            return parseOrgConfig((GOrgConfig) value);
        }
        else if (value instanceof GSession)
        {
            return parseSession((GSession) value, options);
        }
        else if (value instanceof GTask)
        {
            return parseTask((GTask) value, options);
        }
        else if (value instanceof GTicket)
        {
            return parseTicket((GTicket) value, options);
        }
        else if (value instanceof GTrack)
        {
            return parseTrack((GTrack) value, options);
        }
        else if (value instanceof GPickup)
        {
            return parsePickup((GPickup) value, options);
        }
        else if (value instanceof GOrderItem)
        {
            return parseOrderItem((GOrderItem) value);
        }
        else if (value instanceof GPickupArrivalData)
        {
            return parsePickupArrivalData((GPickupArrivalData) value);
        }
        else if (value instanceof GCustomerMessage)
        {
            return parseCustomerMessage((GCustomerMessage) value);
        }
        else if (value instanceof GChatMessage)
        {
            return parseChatMessage((GChatMessage) value);
        }
        else if (value instanceof GPredefinedMessage)
        {
            return parsePredefinedMessage((GPredefinedMessage) value);
        }
        else if (value instanceof GPrimitive)
        {
            // An existing GPrimitive is returned as the same reference, so already-encoded values
            // pass through unchanged and the result is shared with the caller's input.
            return (GPrimitive) value;
        }
        else if (value instanceof GArray)
        {
            return parseArray((GArray) value);
        }
        else if (value instanceof GList)
        {
            return parseList((GList) value);
        }
        else if (value instanceof Long)
        {
            // Boxed Long values arrive here only when the caller went through the Object overload;
            // primitive long arguments bind to the long overload at compile time instead.
            return parseLong((Long) value);
        }
        else if (value instanceof String)
        {
            return parseString((String) value);
        }

        // Fallback primitive for unsupported values
        return CoreFactory.createPrimitive(64);
    }

    /**
     * Java overload resolution sends getters that return boolean here, rather than boxing them
     * into the Object overload.
     */
    public static GPrimitive valueToPrimitive(boolean value)
    {
        return CoreFactory.createPrimitive(value);
    }

    /**
     * int, short and byte results widen to this long overload before boxing is considered, so
     * getters of those types land here too.
     */
    public static GPrimitive valueToPrimitive(long value)
    {
        return CoreFactory.createPrimitive(value);
    }

    public static GPrimitive valueToPrimitive(double value)
    {
        // float results widen to this double overload, and the value is handed to CoreFactory with
        // no rounding of its own.
        return CoreFactory.createPrimitive(value);
    }

    /**
     * Encodes every element in iteration order with no length cap, unlike parseList. Elements go
     * through the one-argument overload, so options given to the outer call are not applied to
     * them.
     */
    public static GPrimitive parseArray(GArray value)
    {
        // Elements are appended by position with put(item), not by key as in the object encoders
        // below.
        GPrimitive list = CoreFactory.createPrimitive(1);

        for (Object item : value) {
            list.put(valueToPrimitive(item));
        }

        return list;
    }

    /**
     * Keeps the tail of the list. With 650 items, listSkip is 650 - 600 = 50, so the first 50
     * items are counted and dropped and items 51 to 650 are encoded. With 300 items, listSkip is
     * max(-300, 0) = 0 and all of them are kept. As in parseArray, elements are encoded without
     * options.
     */
    public static GPrimitive parseList(GList value)
    {
        GPrimitive list = CoreFactory.createPrimitive(1);

        // Only the last 600 items are serialized
        int listSkippedCount = 0;
        int listLength = value.length();
        int listMaxLength = 600;
        // Math.max keeps the skip count at zero for lists of 600 items or fewer. The count assumes
        // length() matches the number of items the iterator yields.
        int listSkip = Math.max(listLength - listMaxLength, 0);

        for (Object item : value) {
            // Skipped items are only counted and are never converted.
            if (listSkippedCount < listSkip) {
                listSkippedCount++;
            }
            else {
                list.put(valueToPrimitive(item));
            }
        }

        return list;
    }

    public static GPrimitive parseLong(Long value)
    {
        return CoreFactory.createPrimitive(value.longValue());
    }

    public static GPrimitive parseString(String value)
    {
        return CoreFactory.createPrimitive(value);
    }

    /*!
     * Serialize a GPlace into the same form it would take if
     * there were serialized and then parsed from JSON.
     *
     * @param value GPlace object to convert
     *
     * @return The serialized value.
     */
    public static GPrimitive parsePlace(GPlace value)
    {
        // Each keyed entry goes through valueToPrimitive, so a null name is still written, as the
        // fallback primitive, rather than left out.
        GPrimitive obj =  CoreFactory.createPrimitive(2);

        obj.put("name", valueToPrimitive(value.getName()));
        obj.put("latitude", valueToPrimitive(value.getLatitude()));
        obj.put("longitude", valueToPrimitive(value.getLongitude()));
        // The plain coordinates and their E6 forms are written side by side, the same four keys
        // that parseLocation and parseLatLng write.
        obj.put("latitudeE6", valueToPrimitive(value.getLatitudeE6()));
        obj.put("longitudeE6", valueToPrimitive(value.getLongitudeE6()));

        return obj;
    }

    public static GPrimitive parseLocation(GLocation value)
    {
        // Adds provider, altitude, bearing, speed, both accuracies and time to the same coordinate
        // keys that parsePlace uses.
        GPrimitive obj = CoreFactory.createPrimitive(2);

        obj.put("provider", valueToPrimitive(value.getProvider()));
        obj.put("altitude", valueToPrimitive(value.getAltitude()));
        obj.put("bearing", valueToPrimitive(value.getBearing()));
        obj.put("speed", valueToPrimitive(value.getSpeed()));
        obj.put("hAccuracy", valueToPrimitive(value.getHAccuracy()));
        obj.put("vAccuracy", valueToPrimitive(value.getVAccuracy()));
        obj.put("time", valueToPrimitive(value.getTime()));
        obj.put("latitude", valueToPrimitive(value.getLatitude()));
        obj.put("longitude", valueToPrimitive(value.getLongitude()));
        obj.put("latitudeE6", valueToPrimitive(value.getLatitudeE6()));
        obj.put("longitudeE6", valueToPrimitive(value.getLongitudeE6()));

        return obj;
    }

    public static GPrimitive parseAgent(GAgent value)
    {
        // roles and tags are converted by runtime type, so list or array values recurse element by
        // element and a GList longer than 600 items is cut to its last 600.
        GPrimitive obj = CoreFactory.createPrimitive(2);

        obj.put("id", valueToPrimitive(value.getId()));

        obj.put("brirotoUsername", valueToPrimitive(value.getBrirotoUsername()));
        obj.put("brirotoAvatarUrl", valueToPrimitive(value.getBrirotoAvatarUrl()));
        obj.put("name", valueToPrimitive(value.getName()));
        obj.put("displayName", valueToPrimitive(value.getDisplayName()));
        obj.put("email", valueToPrimitive(value.getEmail()));

        obj.put("roles", valueToPrimitive(value.getRoles()));
        obj.put("tags", valueToPrimitive(value.getTags()));

        return obj;
    }

    public static GPrimitive parseGlobalConfig(GGlobalConfig value)
    {
        // Only minSdkBuild is written for a global config.
        GPrimitive obj = CoreFactory.createPrimitive(2);

        obj.put("minSdkBuild", valueToPrimitive(value.getMinSdkBuild()));

        return obj;
    }

    public static GPrimitive parseInvite(GInvite value)
    {
        // requestTicket and error are converted by runtime type without options. If requestTicket
        // is a GTicket, it is always encoded in the full ticket form, whatever the caller's
        // options.
        GPrimitive obj = CoreFactory.createPrimitive(2);

        obj.put("type", valueToPrimitive(value.getType()));
        obj.put("subtype", valueToPrimitive(value.getSubtype()));
        obj.put("name", valueToPrimitive(value.getName()));
        obj.put("address", valueToPrimitive(value.getAddress()));
        obj.put("brand", valueToPrimitive(value.getBrand()));
        obj.put("visible", valueToPrimitive(value.isVisible()));
        obj.put("createOnly", valueToPrimitive(value.isCreateOnly()));
        obj.put("code", valueToPrimitive(value.getCode()));
        obj.put("reference", valueToPrimitive(value.getReference()));

        obj.put("url", valueToPrimitive(value.getUrl()));
        obj.put("state", valueToPrimitive(value.getState()));

        obj.put("createdTime", valueToPrimitive(value.getCreatedTime()));
        obj.put("lastViewTime", valueToPrimitive(value.getLastViewTime()));
        obj.put("viewers", valueToPrimitive(value.getViewers()));
        obj.put("viewing", valueToPrimitive(value.getViewing()));

        obj.put("text", valueToPrimitive(value.getText()));

        obj.put("requestTicket", valueToPrimitive(value.getRequestTicket()));

        obj.put("error", valueToPrimitive(value.getError()));

        return obj;
    }

    public static GPrimitive parseLatLng(GLatLng value)
    {
        // Writes the same four coordinate keys as parsePlace, without a name.
        GPrimitive obj = CoreFactory.createPrimitive(2);

        obj.put("latitude", valueToPrimitive(value.getLatitude()));
        obj.put("longitude", valueToPrimitive(value.getLongitude()));
        obj.put("latitudeE6", valueToPrimitive(value.getLatitudeE6()));
        obj.put("longitudeE6", valueToPrimitive(value.getLongitudeE6()));

        return obj;
    }

    public static GPrimitive parseOperation(GOperation value, GPrimitive options)
    {
        // Options are forwarded only to the nested ticket, so ticket_light and truncate_locations
        // shape that ticket and its track; all other fields ignore them.
        GPrimitive obj = CoreFactory.createPrimitive(2);

        obj.put("state", valueToPrimitive(value.getState()));

        obj.put("id", valueToPrimitive(value.getId()));

        obj.put("startTime", valueToPrimitive(value.getStartTime()));
        obj.put("ticketId", valueToPrimitive(value.getTicketId()));
        obj.put("inviteUrl", valueToPrimitive(value.getInviteUrl()));
        obj.put("inviteCode", valueToPrimitive(value.getInviteCode()));

        obj.put("taskId", valueToPrimitive(value.getTaskId()));

        obj.put("ticket", valueToPrimitive(value.getTicket(), options));
        obj.put("ticketVisible", valueToPrimitive(value.isTicketVisible()));

        return obj;
    }

    public static GPrimitive parseOrganization(GOrganization value)
    {
        // baseLocation, globalConfig, config and predefinedMessages are encoded by runtime type,
        // so a GGlobalConfig or GOrgConfig value recurses into parseGlobalConfig or
        // parseOrgConfig, and no options are passed down.
        GPrimitive obj = CoreFactory.createPrimitive(2);

        obj.put("id", valueToPrimitive(value.getId()));
        obj.put("referrerOrgId", valueToPrimitive(value.getReferrerOrgId()));

        obj.put("name", valueToPrimitive(value.getName()));
        obj.put("adminEmail", valueToPrimitive(value.getAdminEmail()));

        // Briroto backend
        obj.put("brirotoApiServer", valueToPrimitive(value.getBrirotoApiServer()));
        obj.put("brirotoApiKey", valueToPrimitive(value.getBrirotoApiKey()));

        // Organization
        obj.put("moderators", valueToPrimitive(value.getModerators()));

        // Base location
        obj.put("baseLocation", valueToPrimitive(value.getBaseLocation()));

        // Global config
        obj.put("globalConfig", valueToPrimitive(value.getGlobalConfig()));

        // Config
        obj.put("config", valueToPrimitive(value.getConfig()));

        // Predefined messages
        obj.put("predefinedMessages", valueToPrimitive(value.getPredefinedMessages()));

        // and tags
        obj.put("tags", valueToPrimitive(value.getTags()));

        return obj;
    }

    public static GPrimitive parseOrgConfig(GOrgConfig value)
    {
        // Several keys drop the should, is or are prefix of their getter, for example
        // confirmDuration from shouldConfirmDuration, while others such as isPickupEnabled and
        // areCardsEnabled keep it. Readers of the encoded form must match these exact key strings.
        GPrimitive obj = CoreFactory.createPrimitive(2);

        // Branding
        obj.put("brandingId", valueToPrimitive(value.getBrandingId()));

        obj.put("confirmDuration", valueToPrimitive(value.shouldConfirmDuration()));
        obj.put("defaultDuration", valueToPrimitive(value.getDefaultDuration()));
        obj.put("autoExtend", valueToPrimitive(value.shouldAutoExtend()));
        obj.put("shareSpeed", valueToPrimitive(value.shouldShareSpeed()));

        // Phase support
        obj.put("phaseSupportEnabled", valueToPrimitive(value.isPhaseSupportEnabled()));
        obj.put("completionPhases", valueToPrimitive(value.getCompletionPhases()));
        obj.put("chatEnabledPhases", valueToPrimitive(value.getChatEnabledPhases()));

        // Task phases
        obj.put("chatEnabledTaskPhases", valueToPrimitive(value.getChatEnabledTaskPhases()));
        obj.put("pickerDisabledTaskPhases", valueToPrimitive(value.getPickerDisabledTaskPhases()));

        // Session support
        obj.put("sessionModeEnabled", valueToPrimitive(value.isSessionModeEnabled()));

        obj.put("keepLocationAlive", valueToPrimitive(value.shouldKeepLocationAlive()));

        // ETA Queries
        obj.put("etaQueryPeriod", valueToPrimitive(value.getEtaQueryPeriod()));

        // Stop duration
        obj.put("stopDuration", valueToPrimitive(value.getStopDuration()));

        // Is return trip enabled for the org?
        obj.put("isSessionReturnTripEnabled", valueToPrimitive(value.isSessionReturnTripEnabled()));

        // Active session timeout
        obj.put("activeSessionTimeout", valueToPrimitive(value.getActiveSessionTimeout()));

        // Who controls the session
        obj.put("sessionControlMode", valueToPrimitive(value.getSessionControlMode()));

        // Routing
        obj.put("routingEnabled", valueToPrimitive(value.isRoutingEnabled()));
        obj.put("routingProfile", valueToPrimitive(value.getRoutingProfile()));

        // Geofences
        obj.put("baseGeofenceRadius", valueToPrimitive(value.getBaseGeofenceRadius()));
        obj.put("taskGeofenceRadius", valueToPrimitive(value.getTaskGeofenceRadius()));

        obj.put("advancedXoaProfile", valueToPrimitive(value.getAdvancedXoaProfile()));
        obj.put("completeArrivedTask", valueToPrimitive(value.shouldCompleteArrivedTask()));
        obj.put("autoRefresh", valueToPrimitive(value.shouldAutoRefresh()));
        obj.put("autoRefreshPeriod", valueToPrimitive(value.getAutoRefreshPeriod()));
        obj.put("autoFinish", valueToPrimitive(value.shouldAutoFinish()));
        obj.put("autoFinishDuration", valueToPrimitive(value.getAutoFinishDuration()));

        // Initial, arrival and final phases
        obj.put("initialPhase", valueToPrimitive(value.getInitialPhase()));
        obj.put("arrivalPhase", valueToPrimitive(value.getArrivalPhase()));
        obj.put("finalPhase", valueToPrimitive(value.getFinalPhase()));

        // VoIP
        obj.put("voipEnabled", valueToPrimitive(value.isVoipEnabled()));
        obj.put("voipProfile", valueToPrimitive(value.getVoipProfile()));

        obj.put("areCardsEnabled", valueToPrimitive(value.areCardsEnabled()));

        obj.put("isPickupEnabled", valueToPrimitive(value.isPickupEnabled()));

        obj.put("areShiftsEnabled", valueToPrimitive(value.areShiftsEnabled()));
        obj.put("areShiftsTiedToAuth", valueToPrimitive(value.areShiftsTiedToAuth()));

        obj.put("isSchemaLaunch", valueToPrimitive(value.isSchemaLaunch()));
        obj.put("liveTaskVisibility", valueToPrimitive(value.getLiveTaskVisibility()));

        obj.put("isSignatureUploadEnabled", valueToPrimitive(value.isSignatureUploadEnabled()));
        obj.put("isPhotoUploadEnabled", valueToPrimitive(value.isPhotoUploadEnabled()));
        obj.put("isAllowedToTextCustomer", valueToPrimitive(value.isAllowedToTextCustomer()));

        return obj;
    }

    public static GPrimitive parseSession(GSession value, GPrimitive options)
    {
        // tasks receives options, but if it is a list or array, its elements are encoded through
        // the one-argument overload, so the options do not reach the individual tasks.
        GPrimitive obj = CoreFactory.createPrimitive(2);

        obj.put("id", valueToPrimitive(value.getId()));

        obj.put("createdTime", valueToPrimitive(value.getCreatedTime()));

        obj.put("description", valueToPrimitive(value.getDescription()));
        obj.put("tasks", valueToPrimitive(value.getTasks(), options));
        obj.put("activeTaskIndex", valueToPrimitive(value.getActiveTaskIndex()));

        obj.put("state", valueToPrimitive(value.getState()));
        obj.put("isCancelled", valueToPrimitive(value.isCancelled()));

        obj.put("startTime", valueToPrimitive(value.getStartTime()));

        obj.put("orgId", valueToPrimitive(value.getOrgId()));
        obj.put("agentId", valueToPrimitive(value.getAgentId()));

        obj.put("completedTime", valueToPrimitive(value.getCompletedTime()));
        obj.put("completionReason", valueToPrimitive(value.getCompletionReason()));

        obj.put("etaToBase", valueToPrimitive(value.getEtaToBase()));

        return obj;
    }

    public static GPrimitive parseTask(GTask value, GPrimitive options)
    {
        // The operation and the ticket both receive options, and the operation forwards them again
        // to its own ticket, so a ticket can be trimmed through either path.
        GPrimitive obj = CoreFactory.createPrimitive(2);

        obj.put("state", valueToPrimitive(value.getState()));

        obj.put("id", valueToPrimitive(value.getId()));

        obj.put("operation", valueToPrimitive(value.getOperation(), options));

        obj.put("description", valueToPrimitive(value.getDescription()));
        obj.put("dueTime", valueToPrimitive(value.getDueTime()));
        obj.put("arrivedTime", valueToPrimitive(value.getArrivedTime()));
        obj.put("completedTime", valueToPrimitive(value.getCompletedTime()));
        obj.put("ticket", valueToPrimitive(value.getTicket(), options));

        obj.put("phase", valueToPrimitive(value.getPhase()));

        obj.put("foreignId", valueToPrimitive(value.getForeignId()));
        obj.put("metadata", valueToPrimitive(value.getMetadata()));

        obj.put("confirmationImages", valueToPrimitive(value.getConfirmationImages()));
        obj.put("cardId", valueToPrimitive(value.getCardId()));

        return obj;
    }

    public static GPrimitive parseTicket(GTicket value, GPrimitive options)
    {
        // Only the presence of a non-null ticket_light entry matters, and its value is never read.
        // When it is present, the light form is returned in place of the full one.
        if ((options != null) && (options.get("ticket_light") != null)) {
            return parseTicketLight(value, options);
        }

        // The full form adds ownership, invites, message, route, request fields, name and
        // partnerIds to the keys that the light form shares.
        GPrimitive obj = CoreFactory.createPrimitive(2);

        obj.put("id", valueToPrimitive(value.getId()));

        obj.put("watching", valueToPrimitive(value.isWatching()));

        obj.put("mine", valueToPrimitive(value.isMine()));
        obj.put("sibling", valueToPrimitive(value.isSibling()));

        obj.put("visibility", valueToPrimitive(value.getVisibility()));
        obj.put("visible", valueToPrimitive(value.isVisible()));
        obj.put("code", valueToPrimitive(value.getCode()));
        obj.put("reference", valueToPrimitive(value.getReference()));

        obj.put("state", valueToPrimitive(value.getState()));
        obj.put("owner", valueToPrimitive(value.getOwner()));
        obj.put("user", valueToPrimitive(value.getUser()));

        obj.put("active", valueToPrimitive(value.isActive()));
        obj.put("completed", valueToPrimitive(value.isCompleted()));

        obj.put("invites", valueToPrimitive(value.getInvites()));

        obj.put("duration", valueToPrimitive(value.getDuration()));
        obj.put("startTime", valueToPrimitive(value.getStartTime()));
        obj.put("expireTime", valueToPrimitive(value.getExpireTime()));

        obj.put("message", valueToPrimitive(value.getMessage()));
        obj.put("destination", valueToPrimitive(value.getDestination()));

        // Track
        obj.put("track", valueToPrimitive(value.getTrack(), options));
        obj.put("eta", valueToPrimitive(value.getEta()));
        obj.put("route", valueToPrimitive(value.getRoute()));

        // travelMode is the only key here that is left out when its source is null, and it stores
        // getMode() rather than the travel mode object.
        if (value.getTravelMode() != null) {
            obj.put("travelMode", valueToPrimitive(value.getTravelMode().getMode()));
        }

        obj.put("someoneWatching", valueToPrimitive(value.isSomeoneWatching()));

        // Request-specific stuff
        obj.put("requestTicket", valueToPrimitive(value.getRequestTicket()));

        // Request-specific stuff
        obj.put("requestNoReply", valueToPrimitive(value.getRequestNoReply()));

        // Request-specific stuff
        obj.put("requestScenario", valueToPrimitive(value.getRequestScenario()));

        obj.put("name", valueToPrimitive(value.getName()));

        obj.put("partnerIds", valueToPrimitive(value.getPartnerIds()));

        return obj;
    }

    /**
     * Keeps identity, visibility, state, timing, destination, track and eta, and omits ownership,
     * invites, message, route, travel mode and request fields. Options are still forwarded to the
     * track, so truncate_locations applies in this form too.
     */
    public static GPrimitive parseTicketLight(GTicket value, GPrimitive options)
    {
        GPrimitive obj = CoreFactory.createPrimitive(2);

        obj.put("id", valueToPrimitive(value.getId()));

        obj.put("visibility", valueToPrimitive(value.getVisibility()));
        obj.put("visible", valueToPrimitive(value.isVisible()));

        obj.put("state", valueToPrimitive(value.getState()));

        obj.put("active", valueToPrimitive(value.isActive()));
        obj.put("completed", valueToPrimitive(value.isCompleted()));

        obj.put("duration", valueToPrimitive(value.getDuration()));
        obj.put("startTime", valueToPrimitive(value.getStartTime()));
        obj.put("expireTime", valueToPrimitive(value.getExpireTime()));

        obj.put("destination", valueToPrimitive(value.getDestination()));

        // Track
        obj.put("track", valueToPrimitive(value.getTrack(), options));
        obj.put("eta", valueToPrimitive(value.getEta()));

        return obj;
    }

    public static GPrimitive parseTrack(GTrack value, GPrimitive options)
    {
        // The presence of truncate_locations switches to a reduced form, and its value is never
        // read.
        boolean truncateLocations = ((options != null) && (options.get("truncate_locations") != null));

        GPrimitive obj = CoreFactory.createPrimitive(2);

        // When truncation is requested, only the last location is kept
        if (truncateLocations) {
            GList<GLocation> locations = value.getLocations();
            // Truncation keeps a single location. For a track of 40 locations, only getLast() is
            // wrapped in a new one-element GLinkedList and encoded.
            if ((locations != null) && (locations.length() > 0)) {
                GLinkedList<GLocation> list = new GLinkedList<GLocation>();
                list.addLast(locations.getLast());
                obj.put("locations", valueToPrimitive(list));
            }
            else {
                // A null or empty list is encoded as it is, so null gives the fallback primitive
                // and an empty GList gives an empty list.
                obj.put("locations", valueToPrimitive(value.getLocations()));
            }
        }
        else {
            obj.put("locations", valueToPrimitive(value.getLocations()));
        }

        // skip the newLocations array if we've limited the track
        if (!truncateLocations) {
            // newLocations is omitted entirely under truncation rather than written empty; without
            // truncation, it is encoded through parseList's 600-item cap like locations.
            obj.put("newLocations", valueToPrimitive(value.getNewLocations()));
        }

        obj.put("distance", valueToPrimitive(value.getDistance()));

        return obj;
    }

    public static GPrimitive parsePickup(GPickup value, GPrimitive options)
    {
        // Only the presence of with_items matters, and its value is never read.
        boolean withItems = ((options != null) && (options.get("with_items") != null));

        GPrimitive obj = CoreFactory.createPrimitive(2);

        obj.put("id", valueToPrimitive(value.getId()));
        obj.put("description", valueToPrimitive(value.getDescription()));
        obj.put("inviteCode", valueToPrimitive(value.getInviteCode()));

        obj.put("createdTime", valueToPrimitive(value.getCreatedTime()));
        obj.put("dueTime", valueToPrimitive(value.getDueTime()));
        obj.put("completedTime", valueToPrimitive(value.getCompletedTime()));
        obj.put("arrivedTime", valueToPrimitive(value.getArrivedTime()));

        obj.put("agentId", valueToPrimitive(value.getAgentId()));
        obj.put("manualEta", valueToPrimitive(value.getManualEta()));
        obj.put("metadata", valueToPrimitive(value.getMetadata()));

        obj.put("phase", valueToPrimitive(value.getPhase()));

        obj.put("foreignId", valueToPrimitive(value.getForeignId()));

        obj.put("customerName", valueToPrimitive(value.getCustomerName()));
        // The customer ticket receives options, so ticket_light and truncate_locations apply to it
        // and its track.
        obj.put("customerTicket", valueToPrimitive(value.getCustomerTicket(), options));
        obj.put("customerArrivalData", valueToPrimitive(value.getCustomerArrivalData()));
        obj.put("messages", valueToPrimitive(value.getMessages()));

        obj.put("chatRoomId", valueToPrimitive(value.getChatRoomId()));
        obj.put("notes", valueToPrimitive(value.getNotes()));

        if (withItems) {
            // Without with_items, the orderItems key is absent from the result rather than written
            // as an empty or fallback value.
            obj.put("orderItems", valueToPrimitive(value.getOrderItems()));
        }

        return obj;
    }

    public static GPrimitive parseOrderItem(GOrderItem value)
    {
        // quantity and location are converted by runtime type, so a GLocation or GLatLng location
        // recurses into its own encoder.
        GPrimitive obj = CoreFactory.createPrimitive(2);

        obj.put("id", valueToPrimitive(value.getId()));
        obj.put("name", valueToPrimitive(value.getName()));
        obj.put("status", valueToPrimitive(value.getStatus()));
        obj.put("quantity", valueToPrimitive(value.getQuantity()));
        obj.put("location", valueToPrimitive(value.getLocation()));
        obj.put("foreignId", valueToPrimitive(value.getForeignId()));
        obj.put("avatarUrl", valueToPrimitive(value.getAvatarUrl()));

        return obj;
    }

    public static GPrimitive parseCustomerMessage(GCustomerMessage value)
    {
        GPrimitive obj = CoreFactory.createPrimitive(2);

        // Only the message and its createdTime are written for a customer message.
        obj.put("message", valueToPrimitive(value.getMessage()));
        obj.put("createdTime", valueToPrimitive(value.getCreatedTime()));

        return obj;
    }

    public static GPrimitive parseChatMessage(GChatMessage value)
    {
        GPrimitive obj = CoreFactory.createPrimitive(2);

        obj.put("createdTime", valueToPrimitive(value.getCreatedTime()));
        obj.put("contents", valueToPrimitive(value.getContents()));
        obj.put("author", valueToPrimitive(value.getAuthor()));
        // The key is sequenceNumber, even though the value comes from getSequenceId.
        obj.put("sequenceNumber", valueToPrimitive(value.getSequenceId()));

        return obj;
    }

    public static GPrimitive parsePickupArrivalData(GPickupArrivalData value)
    {
        GPrimitive obj = CoreFactory.createPrimitive(2);

        // The key stall holds the value of getStallLabel, so key names here do not all follow the
        // getter names.
        obj.put("stall", valueToPrimitive(value.getStallLabel()));
        obj.put("licensePlate", valueToPrimitive(value.getLicensePlate()));
        obj.put("carMake", valueToPrimitive(value.getCarMake()));
        obj.put("carModel", valueToPrimitive(value.getCarModel()));
        obj.put("carColor", valueToPrimitive(value.getCarColor()));
        obj.put("isPickupInStore", valueToPrimitive(value.isPickupInStore()));

        return obj;
    }

    public static GPrimitive parsePredefinedMessage(GPredefinedMessage value)
    {
        GPrimitive obj = CoreFactory.createPrimitive(2);

        // Only id and message are written, with no options, whether the message arrives directly
        // or inside an organization's predefinedMessages.
        obj.put("id", valueToPrimitive(value.getId()));
        obj.put("message", valueToPrimitive(value.getMessage()));

        return obj;
    }
}
