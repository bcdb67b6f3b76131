/*
 * Keeps a most-recently-used list of invite recipients that is persisted through a file storage
 * unit. The list is loaded lazily on first access, and each add, promotion or removal writes the
 * whole list back through save. New recipients go to the front. A recipient equal to an existing
 * entry is moved to the front instead of being added again. start binds the store to the Briroto
 * instance, and stop releases it.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Vector;

class RecipientsManagerImpl implements GRecipientsManager
{
    /*----------------*/
    /* Private Memory */
    /*----------------*/
    private GBrirotoPrivate briroto;
    private FileStorageUnit store = new FileStorageUnit();
    private GVector<GInvite> recipients;

    public RecipientsManagerImpl() {}

    /*------------------*/
    /* Public Accessors */
    /*------------------*/
    @Override
    public void addRecipient(GInvite recipient)
    {
        // Null recipients and recipients of type zero are ignored, and load drops type zero
        // entries in the same way.
        if (recipient != null && recipient.getType() != 0) {
            if (recipients == null) load();

            // An equal entry is moved to the front and nothing is inserted, so adding the same
            // recipient twice leaves one entry.
            if (promoteRecipient(recipient))
                return;

            // Insert new at beginning.
            GInvite tailored = recipient.clone();
            // Index 0 holds the most recent entry, which matters because save keeps only the front
            // of the list.
            recipients.insertElementAt(tailored, 0);
            save();
        }
    }

    @Override
    public GArray<GInvite> getRecipients()
    {
        if (recipients == null) load();

        return recipients;
    }

    @Override
    public GArray<GInvite> getRecipients(String search)
    {
        if (recipients == null) load();

        // An empty search returns the stored list itself rather than a filtered copy.
        if (Helpers.isEmpty(search)) return recipients;

        // Matching is a case-insensitive substring test on the name, with the address checked only
        // when the name is empty or does not match. For the search Bo, a recipient named Robert
        // matches by name, and an unnamed one whose address contains bo matches by address.
        String filter = search.toLowerCase();
        GVector<GInvite> results = new GVector<GInvite>();

        int count = recipients.length();
        for (int i = 0; i < count; ++i) {
            GInvite recipient = recipients.elementAt(i);

            String name = recipient.getName();
            if (Helpers.isEmpty(name) || name.toLowerCase().indexOf(filter) == -1) {
                String address = recipient.getAddress();
                if (!Helpers.isEmpty(address) && address.toLowerCase().indexOf(filter) != -1) {
                    results.addElement(recipient);
                }
            } else {
                results.addElement(recipient);
            }
        }

        return results;
    }

    @Override
    public boolean hasRecipient(GInvite recipient)
    {
        if (recipient == null) return false;

        if (recipients == null) load();

        int length = recipients.length();
        for (int i = 0; i < length; ++i) {
            if (recipients.elementAt(i).isEqual(recipient)) {
                return true;
            } 
        }

        return false;
    }

    // Moves a matching recipient to the front of the list; returns whether one was found.
    public boolean promoteRecipient(GInvite recipient)
    {
        // This method expects the list to be loaded already; addRecipient loads it before calling.
        if (recipient == null) return false;

        Vector<GInvite> vector = recipients;
        int length = recipients.length();
        for (int i = 0; i < length; ++i) {
            GInvite current = vector.elementAt(i);
            if (current.isEqual(recipient)) {
                // A match already at index 0 needs no move and no save. A match at index 3 is
                // removed and reinserted at 0, which shifts the old entries 0 to 2 down by one.
                if (i != 0) {
                    recipients.removeElementAt(i);
                    vector.insertElementAt(current, 0);
                    save();
                }

                return true;
            }
        }

        return false;
    }

    /*------------------*/
    /* Public Functions */
    /*------------------*/
    @Override
    public void start(GBriroto briroto)
    {
        this.briroto = (GBrirotoPrivate)briroto;
        store.start((GBrirotoPrivate)briroto, null, Helpers.staticString("recipients_v2"));
    }

    @Override
    public void stop()
    {
        store.stop();
        briroto = null;
    }

    @Override
    public void removeRecipient(int index)
    {
        if (recipients == null) load();

        if (index >= recipients.length()) return;

        recipients.removeElementAt(index);

        save();
    }

    /*------------------*/
    /* Private Methods  */
    /*------------------*/
    private void load()
    {
        // The list is created before reading, so an empty store still leaves a non-null list and
        // later calls do not reload.
        recipients = new GVector<GInvite>();

        GPrimitive data = store.load();
        if (null == data)
            return;

        recipients.removeAllElements();
        GPrimitive recips = data.get(Helpers.staticString("recs"));
        if (recips != null) {
            for (int i = 0, size = recips.size(); i < size; ++i) {
                GPrimitive item = recips.get(i);
                InviteImpl recipient = new InviteImpl();
                recipient.decode(item);
                if (recipient.getType() != 0) {
                    recipients.addElement(recipient);
                }
            }
        }
    }

    private void save()
    {
        GPrimitive top = new Primitive(2);

        int limit = recipients.length();
        // Only the first 128 entries are written. With 200 recipients, the oldest 72 stay in
        // memory but are gone after the next load.
        if (limit > 128) limit = 128;

        GPrimitive recips = new Primitive(1);
        for (int i = 0; i < limit; ++i) {
            GInvite recip = recipients.elementAt(i);
            GPrimitive item = new Primitive(2);
            ((GInvitePrivate)recip).encode(item, 0);
            recips.put(item);
        }

        top.put(Helpers.staticString("recs"), recips);

        store.save(top);
    }
}
