/*
 * Runs people searches through a job queue. search aborts any running job and queues a
 * PeopleSearchJob with the query and contact-type mask fixed at construction. The job keeps
 * candidates that match by name, company or contact address, building a PersonLocal for each match
 * that receives only the matching contacts. When the job completes, it calls setPeopleFound on the
 * list with 100 percent and fires an event. getPeople and getPercentage then return what was
 * stored, and the event-sink methods forward to a CommonSink.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class PersonListImpl implements GPersonListPrivate
{
    private static class PeopleSearchJob extends BaseJob
    {
        /**
         * Used only as the initial capacity of the result vector; filterPeople keeps adding past
         * it.
         */
        public static final int MAX_RESULTS = 100;

        public PeopleSearchJob(GBrirotoPrivate briroto, GPersonListPrivate listener, GVector<GPerson> candidates, String query, int contactTypeMask)
        {
            _briroto = briroto;
            _listener = listener;
            _candidates = candidates;
            _query = query;
            _contactTypeMask = contactTypeMask;
            _results = new GVector<GPerson>(MAX_RESULTS);
        }

        @Override
        public boolean useHandler()
        {
            return true;
        }

        @Override
        public void onProcess()
        {
            filterPeople();
        }

        @Override
        public void onComplete()
        {
            // Reports 100 percent because the job hands over its whole result at once.
            _listener.setPeopleFound(_results, 100);
            // The list itself is passed as the event's extra.
            _listener.eventsOccurred(_briroto, 65539, 1, _listener);
        }

        private void filterPeople()
        {
            // Trimming happens before normalizing; a null or empty query leaves every derived
            // query form null.
            if (!Helpers.isEmpty(_query)) {
                _query = _query.trim();
            }

            GArray<String> words = null;
            String normalizedQuery = null;
            String phoneNumberQuery = null;
            String emailQuery = null;
            String streetQuery = null;
            int wordsLen = 0;
            // With no query, normalizedQuery stays null and personMatch stays true, so every
            // contact whose type passes the mask is returned.
            if (!Helpers.isEmpty(_query)) {
                normalizedQuery = AvatarListItem.getNormalizedName(_query);
                if (!Helpers.isEmpty(normalizedQuery)) {
                    // The words are used only when there are two or more, for the combined first
                    // and last name test.
                    words = Helpers.split(normalizedQuery, " ");
                    wordsLen = words.length();
                }
                emailQuery = ContactEmail.getNormalizedAddress(_query);
                // The phone form removes separators: (555) 123-4567 becomes 5551234567, which is
                // then prefix-matched against normalized phone addresses.
                phoneNumberQuery = _query;
                phoneNumberQuery = phoneNumberQuery.replace("-", ""); // hyphen
                phoneNumberQuery = phoneNumberQuery.replace(".", ""); // period
                phoneNumberQuery = phoneNumberQuery.replace(" ", ""); // space
                phoneNumberQuery = phoneNumberQuery.replace("(", ""); // open bracket
                phoneNumberQuery = phoneNumberQuery.replace(")", ""); // close bracket
                streetQuery = ContactPostal.getNormalizedAddress(_query);
            }

            int ii = 0;
            int candidateCount = _candidates.size();
            for (ii=0; ii<candidateCount; ++ii) {

                // if we got aborted, quit the loop
                if (_aborted) {
                    break;
                }

                GPerson person = _candidates.elementAt(ii);
                // Starts as true so an empty query matches every person; a non-null query resets
                // it to false below.
                boolean personMatch = true;
                PersonLocal info = null;

                // check for a name match
                if (null != normalizedQuery) {
                    personMatch = false;
                    String normalizedFname = person.getNormalizedFirstName();
                    String normalizedLname = person.getNormalizedLastName();
                    String normalizedName = person.getNormalizedName();

                    // Does first name start with query?
                    if (!Helpers.isEmpty(normalizedFname)) {
                        // Each name test is a prefix test, and each later test runs only while
                        // nothing has matched yet.
                        personMatch = normalizedFname.startsWith(normalizedQuery);
                    }

                    // Does last name start with query?
                    if (!personMatch && (!Helpers.isEmpty(normalizedLname))) {
                        personMatch = normalizedLname.startsWith(normalizedQuery);
                    }

                    // Does full name start with query?
                    if (!personMatch && (!Helpers.isEmpty(normalizedName))) {
                        personMatch = normalizedName.startsWith(normalizedQuery);
                    }

                    // Does company start with query?
                    if (!personMatch) {
                        String normalizedCompany = person.getNormalizedCompany();
                        if (!Helpers.isEmpty(normalizedCompany)) {
                            personMatch = normalizedCompany.startsWith(normalizedQuery);
                        }
                    }

                    // Does a combination of first and last start with query?
                    if (!personMatch && (wordsLen > 1)) {
                        // Every word must prefix the first or last name. With the query jo sm,
                        // first name john and last name smith, the full name john smith fails the
                        // prefix test but this step matches, since jo prefixes john and sm
                        // prefixes smith.
                        personMatch = true;
                        int jj = 0;
                        for (jj=0; jj<wordsLen; ++jj) {
                            String word = words.at(jj);
                            boolean matchFound = false;
                            if (!Helpers.isEmpty(normalizedFname)) {
                                matchFound = normalizedFname.startsWith(word);
                            }
                            if (!matchFound && !Helpers.isEmpty(normalizedLname)) {
                                matchFound = normalizedLname.startsWith(word);
                            }
                            if (false == matchFound) {
                                personMatch = false;
                                break;
                            }
                        }
                    }
                }

                // check to see if we have a contact match
                GArray<GContact> contacts = person.getContacts();
                int contactCount = contacts.length();
                int jj = 0;
                for (jj=0; jj<contactCount; ++jj) {
                    GContact contact = contacts.at(jj);
                    int contactType = contact.getType();
                    // Types are tested as bits against the mask, so the case values 1, 2 and 4 can
                    // be combined in one mask; contacts outside the mask are skipped even when the
                    // person matched by name.
                    if ((contactType & _contactTypeMask) != 0) {
                        // A name match accepts every masked contact of the person without checking
                        // addresses.
                        boolean match = personMatch;
                        if (!match) {
                            switch (contactType) {
                                // phone
                                case 1: {
                                    String normalizedAddress = contact.getNormalizedAddress();
                                    if (!Helpers.isEmpty(normalizedAddress)) {
                                        match = normalizedAddress.startsWith(phoneNumberQuery);
                                    }
                                    break;
                                }

                                // email
                                case 2: {
                                    String normalizedEmail = contact.getNormalizedAddress();
                                    if (!Helpers.isEmpty(normalizedEmail)) {
                                        match = normalizedEmail.startsWith(emailQuery);
                                    }
                                    break;
                                }

                                // postal
                                case 4: {
                                    String normalizedPostal = contact.getNormalizedAddress();
                                    if (!Helpers.isEmpty(normalizedPostal)) {
                                        // Postal addresses use a substring test rather than the
                                        // prefix test used for phone and email.
                                        match = normalizedPostal.indexOf(streetQuery) != -1;
                                    }
                                    break;
                                }
                            }
                        }
                        if (match) {
                            // avoid creating unless needed
                            if (null == info) {
                                info = PersonLocal.createPerson(person);
                                // Added to the results when created, so later addContact calls
                                // still appear there; a person with no matching contact never
                                // appears, even after a name match.
                                _results.addElement(info);
                            }
                            info.addContact(contact);
                        }
                    }
                }
            }
        }

        private GBrirotoPrivate _briroto;
        private GPersonListPrivate _listener;
        /**
         * The same vector that search received, not a copy.
         */
        private GVector<GPerson> _candidates;
        private String _query;
        private int _contactTypeMask;
        private GVector<GPerson> _results;
    }

    public PersonListImpl(GBrirotoPrivate briroto, GJobQueue jobQueue, String query, int contactTypeMask)
    {
        _briroto = briroto;
        _jobQueue = jobQueue;
        _query = query;
        _contactTypeMask = contactTypeMask;
        _peopleFound = new GVector<GPerson>();
        _percentage = 0;
        _sink = new CommonSink(Helpers.staticString("PersonList"));
    }

    @Override
    public void search(GVector<GPerson> candidates)
    {
        // The old job is aborted but not waited for; its loop checks _aborted before each
        // candidate.
        if (_activeJob != null) {
            _activeJob.abort();
        }
        _candidates = candidates;
        // The query and mask were fixed at construction, so repeated search calls only change the
        // candidates.
        _activeJob = new PeopleSearchJob(_briroto, Helpers.wrapThis(this), _candidates, _query, _contactTypeMask);
        _jobQueue.addJob(_activeJob);
    }

    @Override
    public void abort()
    {
        if (_activeJob != null) {
            _activeJob.abort();
            // Clearing the reference means a later search does not abort this job again.
            _activeJob = null;
        }
    }

    @Override
    public void setPeopleFound(GVector<GPerson> people, int percentageComplete)
    {
        // Replaces the reference, so getPeople returns this very vector.
        _peopleFound = people;
        _percentage = percentageComplete;
    }

    @Override
    public GArray<GPerson> getPeople()
    {
        return _peopleFound;
    }

    @Override
    public int getPercentage()
    {
        return _percentage;
    }

    @Override
    public void associateContext(long key, Object context)
    {
        _sink.associateContext(key, context);
    }

    @Override
    public void clearContext(long key)
    {
        _sink.clearContext(key);
    }

    @Override
    public void deriveContext(GEventSink parent)
    {
        _sink.deriveContext(parent);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int what, int why, Object extra)
    {
        _sink.eventsOccurred(Helpers.wrapThis(this), briroto, what, why, extra);
    }

    @Override
    public Object getContext(long key)
    {
        return _sink.getContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }

    @Override
    public boolean hasContext(long key)
    {
        return _sink.hasContext(key);
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    private GBrirotoPrivate _briroto;
    private GJobQueue _jobQueue;
    private CommonSink _sink;
    private GJob _activeJob;
    private GVector<GPerson> _candidates;
    private String _query;
    private int _contactTypeMask;
    private GVector<GPerson> _peopleFound;
    private int _percentage;
}
