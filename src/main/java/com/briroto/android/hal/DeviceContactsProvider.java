/*
 * Supplies the device address book as a list of GPerson objects, loaded off the caller's thread
 * and handed back through a GHandler. start stores the listener and handler, prepares
 * ContactsQueries and calls refresh, which submits a ContactsLoader to the thread pool. The loader
 * merges phone, email and postal cursors into one PersonLocal per contact id, sorts the list and
 * posts a ResultDelivery. That delivery reaches onLoadComplete only while its loader is still the
 * provider's current one, so stop discards a load in flight. While the provider is inactive, a
 * ContactsObserver flags changes and the next setActive(true) reloads; loadAvatar decodes a
 * contact's photo on its own.
 */
package com.briroto.android.hal;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GHandler;
import com.briroto.android.lib.ContactEmail;
import com.briroto.android.lib.ContactPhone;
import com.briroto.android.lib.ContactPostal;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GPerson;
import com.briroto.android.lib.PersonLocal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Future;

class DeviceContactsProvider implements GContactsProvider {

    /**
     * Orders people by normalized name through String.compareTo, so "Ann" sorts before "Bob";
     * Helpers.safeStr is applied to each name before comparing.
     */
    private static class ContactComparator implements Comparator<GPerson> {
        @Override
        public int compare(GPerson presence1, GPerson presence2) {
            final String name1 = Helpers.safeStr(presence1.getNormalizedName());
            final String name2 = Helpers.safeStr(presence2.getNormalizedName());
            int value = name1.compareTo(name2);
            if (0 != value)
            {
                return value;
            }
            if (0 == value)
            {
                // Equal names fall back to typeRank: a PersonLocal (0) against any other subclass
                // (2) gives -2, so the local entry comes first.
                value = typeRank(presence1.getClass()) - typeRank(presence2.getClass());
            }
            return value;
        }

        /**
         * Matches the exact class only, so a subclass of PersonLocal ranks 2 like any other type.
         */
        int typeRank(Class <? extends GPerson> person)
        {
            if (PersonLocal.class == person)
            {
                return 0;
            }
            return 2;
        }
    }

    /**
     * Carries one finished list back through the provider's handler; source is filled in by
     * ContactsLoader.run after construction and identifies which load produced the list.
     */
    private static class ResultDelivery implements Runnable {
        private DeviceContactsProvider owner;
        private GVector<GPerson> people;
        private ContactsLoader source;

        public ResultDelivery(DeviceContactsProvider owner, GVector<GPerson> people) {
            this.owner = owner;
            this.people = people;
        }

        @Override
        public void run() {
            // Only the load that is still current is delivered.
            if (owner.loader == source) {
                owner.onLoadComplete(people);
            }
        }
    }

    /**
     * Background job for one refresh that reads the three contact data tables and builds the
     * sorted people list; it fills results until run posts them.
     */
    private static class ContactsLoader implements Runnable {
        private DeviceContactsProvider owner;
        private GVector<GPerson> results;

        /**
         * Category keys for labelFor; they are final with constant initializers so they can serve
         * as case labels.
         */
        private final int kindPhone = 0;
        private final int kindEmail = 1;

        public ContactsLoader(DeviceContactsProvider owner) {
            this.owner = owner;
            this.results = new GVector<>();
        }

        /**
         * Any Throwable in the queries or the merge is logged and swallowed, so whatever was
         * gathered so far is still closed, sorted and returned. Interrupts are checked before each
         * query and before each merge step; a skipped query leaves its cursor null and that source
         * contributes nothing.
         */
        private void queryContacts() {
            final ContentResolver cr = owner.context.getContentResolver();

            Cursor pCursor = null;
            Cursor eCursor = null;
            Cursor addressCursor = null;

            try {
                boolean bPhone, bEmail, bAddress;

                if (!Thread.currentThread().isInterrupted()) {
                    pCursor = cr.query(ContactsQueries.phoneUri, ContactsQueries.phoneProjection, null, null,
                            ContactsQueries.phoneSortOrder);
                }
                if (!Thread.currentThread().isInterrupted()) {
                    eCursor = cr.query(ContactsQueries.emailUri, ContactsQueries.emailProjection,
                            ContactsQueries.emailSelection, null, ContactsQueries.emailSortOrder);
                }
                if (!Thread.currentThread().isInterrupted()) {
                    addressCursor = cr.query(ContactsQueries.postalUri, ContactsQueries.postalProjection,
                            ContactsQueries.postalSelection, null, ContactsQueries.postalSortOrder);
                }

                // moveToFirst is false for an empty cursor, so an empty or missing source starts
                // out exhausted.
                bPhone = (null != pCursor) ? pCursor.moveToFirst() : false;
                bEmail = (null != eCursor) ? eCursor.moveToFirst() : false;
                bAddress = (null != addressCursor) ? addressCursor.moveToFirst() : false;

                // MAX_VALUE means no pending row, so an exhausted cursor never wins the minimum
                // and never blocks the other cursors' <= tests.
                int cidPhone = Integer.MAX_VALUE, cidEmail = Integer.MAX_VALUE, cidAddress = Integer.MAX_VALUE;
                String first = null, last = null;

                String eFullName = null;
                String phFirst = null, phLast = null, phFullName = null;
                String adFirst = null, adLast = null, adFullName = null;

                // Person currently being filled; consecutive rows with its id are added to it
                // instead of creating a new entry.
                GPerson presence = null;

                // Walk the three cursors together, always taking the row with the lowest contact id next
                while (true) {
                    if (!bPhone && !bEmail && !bAddress) {
                        break;
                    }
                    // Thread.interrupted also clears the flag, so a cancel through stop ends the
                    // merge early with a partial list.
                    if (Thread.interrupted()) {
                        break;
                    }

                    // A null full name means the cursor's current row has not been read yet, so
                    // each row is read once and cached until consumed. Columns are read by
                    // position: 0 contact id, 1 full name, 2 first name, 3 last name, 4 numeric
                    // type, 5 postal type text, 6 the value; the ContactsQueries projections must
                    // keep that order.
                    if (bEmail && null == eFullName) {
                        cidEmail = eCursor.getInt(0);
                        eFullName = Helpers.safeStr(eCursor.getString(1));
                        first = Helpers.safeStr(eCursor.getString(2));
                        last = Helpers.safeStr(eCursor.getString(3));
                    }
                    if (bPhone && null == phFullName) {
                        cidPhone = pCursor.getInt(0);
                        phFullName = Helpers.safeStr(pCursor.getString(1));
                        phFirst = Helpers.safeStr(pCursor.getString(2));
                        phLast = Helpers.safeStr(pCursor.getString(3));
                    }
                    if (bAddress && null == adFullName) {
                        cidAddress = addressCursor.getInt(0);
                        adFullName = Helpers.safeStr(addressCursor.getString(1));
                        adFirst = Helpers.safeStr(addressCursor.getString(2));
                        adLast = Helpers.safeStr(addressCursor.getString(3));
                    }

                    // Ties go to phone, then email, then address. Example: phone ids 3 and 5,
                    // email 3, address 4. Phone row 3 creates person 3, email row 3 joins it,
                    // address row 4 creates person 4, and phone row 5 creates person 5.
                    if (bPhone && (cidPhone <= cidEmail) && (cidPhone <= cidAddress)) {
                        // Only a change of id starts a new person, so a contact appears once only
                        // if all its rows arrive together; each cursor therefore has to be ordered
                        // by contact id.
                        if (null == presence || presence.getId() != cidPhone) {
                            presence = new PersonLocal(cidPhone, phFirst, phLast, phFullName, null);
                            results.addElement(presence);
                        }
                        String type = labelFor(kindPhone, pCursor.getInt(4));
                        String data = pCursor.getString(6);
                        // A row with empty data adds no contact entry, but the person created for
                        // it is still kept.
                        if (!Helpers.isEmpty(data)) {
                            presence.addContact(new ContactPhone(type, data));
                        }

                        // Resetting the id to MAX_VALUE matters once the cursor is exhausted,
                        // because a stale small id would fail the other cursors' <= tests and the
                        // loop would never end.
                        bPhone = pCursor.moveToNext();
                        cidPhone = Integer.MAX_VALUE;
                        phFullName = null;

                        continue;
                    }

                    if (bEmail && (cidEmail <= cidPhone) && (cidEmail <= cidAddress)) {
                        if (null == presence || presence.getId() != cidEmail) {
                            // The person is named from this email row, so a contact first reached
                            // through email takes its names from it.
                            presence = new PersonLocal(cidEmail, first, last, eFullName, null);
                            results.addElement(presence);
                        }
                        String type = labelFor(kindEmail, eCursor.getInt(4));
                        String data = eCursor.getString(6);
                        if (!Helpers.isEmpty(data)) {
                            presence.addContact(new ContactEmail(type, data));
                        }

                        bEmail = eCursor.moveToNext();
                        cidEmail = Integer.MAX_VALUE;
                        eFullName = null;

                        continue;
                    }

                    if (bAddress && (cidAddress <= cidPhone) && (cidAddress <= cidEmail)) {
                        if (null == presence || presence.getId() != cidAddress) {
                            presence = new PersonLocal(cidAddress, adFirst, adLast, adFullName, null);
                            results.addElement(presence);
                        }
                        // Postal rows take their type as text from column 5 instead of going
                        // through labelFor.
                        String type = addressCursor.getString(5);
                        String data = addressCursor.getString(6);
                        if (!Helpers.isEmpty(data)) {
                            presence.addContact(new ContactPostal(type, data));
                        }

                        bAddress = addressCursor.moveToNext();
                        cidAddress = Integer.MAX_VALUE;
                        adFullName = null;

                        continue;
                    }
                }

            } catch (Throwable t) {
                Debug.ex(t, false);
            }

            // Cursors are closed after the try block, so they are released even when a query or
            // the merge threw.
            if (null != pCursor) {
                pCursor.close();
            }
            if (null != eCursor) {
                eCursor.close();
            }
            if (null != addressCursor) {
                addressCursor.close();
            }

            // Collections.sort is stable, so people with equal names and rank keep their merge
            // order.
            if (results.length() > 1) {
                ContactComparator comparator = new ContactComparator();
                Collections.sort(results, comparator);
            }
        }



        @Override
        public void run() {
            // Results are posted even after an interrupt or error; ResultDelivery decides whether
            // they are still wanted.
            queryContacts();

            ResultDelivery delivery = new ResultDelivery(owner, results);
            // source is set before posting so the delivery can compare it with the provider's
            // current loader.
            delivery.source = this;
            owner.handler.post(delivery);
        }

        /**
         * Maps a ContactsContract type code to a readable label, or returns null for a category
         * other than kindPhone and kindEmail.
         */
        private String labelFor(int cat, int id) {
            switch (cat) {
                case kindPhone:
                    switch (id) {
                        case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                            return "assistant";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                            return "callback";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                            return "car";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                            return "company main";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                            return "custom";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                            return "home fax";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                            return "work fax";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                            return "home";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                            return "ISDN";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                            return "main";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                            return "MMS";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                            return "mobile";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                            return "other";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                            return "other fax";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                            return "pager";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                            return "radio";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                            return "telex";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                            return "TTY/TDD";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                            return "work";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                            return "work mobile";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                            return "work pager";
                    }
                break;
                case kindEmail:
                    break;
                default:
                    return null;
            }

            // Email type codes, and phone codes not listed above, are matched here; any other code
            // returns null.
            if (ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM == id) {
                return "custom";
            }
            if (ContactsContract.CommonDataKinds.Email.TYPE_HOME == id) {
                return "home";
            }
            if (ContactsContract.CommonDataKinds.Email.TYPE_WORK == id) {
                return "work";
            }
            if (ContactsContract.CommonDataKinds.Email.TYPE_OTHER == id) {
                return "other";
            }
            if (ContactsContract.CommonDataKinds.Email.TYPE_MOBILE == id) {
                return "mobile";
            }

            return null;
        }
    }

    /**
     * Written by the observer and read and cleared in setActive; volatile makes the write visible
     * across threads.
     */
    private volatile boolean contactsChanged = false;
    private ContactsObserver observer = null;

    private GHandler handler;

    /**
     * Built with no Handler, so onChange is called directly on the thread that delivers the
     * notification rather than being posted.
     */
    private class ContactsObserver extends ContentObserver {
        public ContactsObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            contactsChanged = true;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

    }

    /**
     * Non-null while a load is pending; refresh does nothing until onLoadComplete or stop clears
     * it, and ResultDelivery compares against it to drop stale results.
     */
    private ContactsLoader loader;

    private Future loadTask;

    protected Context context;
    /**
     * Last delivered list, replaced as a whole on each completed load and empty until the first
     * one.
     */
    private GVector<GPerson> people;
    private GContactsListener listener;

    public DeviceContactsProvider(Context context) {
        this.context = context;
        this.people = new GVector<>();
    }

    @Override
    public GVector<GPerson> getPeople() {
        return people;
    }

    /**
     * Registers at most one observer, which watches the contacts URI and its descendants. If
     * Reflection yields no URI, nothing is registered and a later call tries again.
     */
    public void registerObserver() {
        if (null == observer) {
            Uri uri = Reflection._Contacts.CONTENT_URI();
            if (null != uri) {
                observer = new ContactsObserver();
                context.getContentResolver().registerContentObserver(uri, true, observer);
            }
        }
    }

    /**
     * Does nothing when no observer is registered.
     */
    public void unregisterObserver() {
        if (null != observer) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    @Override
    public GDrawable loadAvatar(long idPerson) {
		// Without READ_CONTACTS no query is made and null is returned, the same as for a contact
		// with no photo.
		if (!PermissionUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
			return null;
		}
		CompressibleDrawable result = null;
        
        Uri baseUri = Reflection._Contacts.CONTENT_URI();
        if (null != baseUri) {
            // The contact id is appended to the base URI, for example id 42 gives CONTENT_URI/42.
            Uri contactUri = ContentUris.withAppendedId(baseUri, idPerson);
            InputStream imageData = Reflection._Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, false);
            if (null != imageData) {
                Bitmap bmp;
                try {
                    bmp = BitmapFactory.decodeStream(imageData);
                } finally {
                    try {
                        // The stream is closed right after decoding, also when it fails. A close
                        // failure is only logged and does not discard the decoded bitmap.
                        imageData.close();
                    } catch (IOException e) {
                        Debug.ex(e, false);
                    }
                }
                // A stream that BitmapFactory cannot decode gives a null bitmap, and so a null
                // result.
                if (null != bmp) {
                    result = new CompressibleDrawable(bmp);
                }
            }
        }
        
        return result;
    }
    
    @Override
    public void refresh() {
        // A load already in flight absorbs repeated refresh calls.
        if (null != loader) {
            return;
        }

    	// Without the permission, an empty list is delivered synchronously: it replaces the
    	// current people and notifies the listener at once.
    	if (!PermissionUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
			onLoadComplete(new GVector<GPerson>());
			return;
		}

        loader = new ContactsLoader(this);
		// The Future is kept so stop can cancel the task with an interrupt.
		loadTask = BrirotoThreadPool.instance().submit(loader);
    }

	@Override
	public void setActive(boolean active) {
		// Becoming active removes the observer and reloads once if a change was flagged while
		// inactive; changes during the active period are not tracked by the observer.
		if (active) {
            unregisterObserver();

            if (contactsChanged) {
                contactsChanged = false;
                refresh();
            }
		} else {
            registerObserver();
		}
	}

    @Override
	public void start(GContactsListener listener, GHandler handler) {
        // The handler must be set before refresh, because the loader posts its delivery through
        // it. ContactsQueries.init runs first because the loader reads its URIs and projections.
        this.listener = listener;
        this.handler = handler;

        ContactsQueries.init();

        refresh();
    }

    /**
     * Clearing loader lets a later refresh start a new load. A delivery already posted for the
     * cancelled load is dropped.
     */
    @Override
	public void stop() {
        if (null != loader) {
            try {
                // cancel(true) interrupts the loader, which then stops between queries or merge
                // steps; any exception thrown by cancel is ignored.
                loadTask.cancel(true);
            } catch (Throwable t) {
            }
            loadTask = null;
            loader = null;
        }
        // Clearing the listener keeps later completions, such as a refresh without permission,
        // from reaching it.
        listener = null;
    }

    /**
     * Stores the loaded people and notifies the listener.
     * @param people
     */
    protected void onLoadComplete(GVector<GPerson> people) {
        // Clearing loader here lets the next refresh start a new load.
        this.people = people;
        loader = null;

        // Read once into a local so the null check and the call use the same value.
        GContactsListener listener = this.listener;

        if (null != listener) {
            listener.contactsProviderUpdateComplete(this);
        }
    }
}
