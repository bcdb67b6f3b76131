package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;

/**
 * Base of the card jobs: a job holds the briroto and the card it works on and starts one or more
 * card requests whose answers come back through a CardJobCallback. When the server answers
 * "invalid_access" the user has lost the card, which is then dropped locally.
 */
class CallbackJob
{
    public CallbackJob()
    {
    }

    /**
     * The server refused access to the card.
     */
    public void handleInvalidAccess()
    {
        onInvalidAccess();
    }

    /**
     * Drops the card the user can no longer reach, then ends the job.
     */
    public void onInvalidAccess()
    {
        GBrirotoPrivate owner = getBriroto();
        GCardPrivate target = getCard();
        if ((null != owner) && (null != target))
        {
            owner.getCardManagerPrivate().removeCard(target);
        }
        complete();
    }

    /**
     * Ends the job: it lets go of the briroto and the card, so late answers find nothing to change.
     */
    public void complete()
    {
        _briroto = briroto = m_briroto = null;
        _card = card = m_card = null;
    }

    //---------------------------------------------------------------------------------------------
    // Internal
    //---------------------------------------------------------------------------------------------

    private GBrirotoPrivate getBriroto()
    {
        return (null != briroto) ? briroto : (null != _briroto) ? _briroto : m_briroto;
    }

    private GCardPrivate getCard()
    {
        return (null != card) ? card : (null != _card) ? _card : m_card;
    }

    //---------------------------------------------------------------------------------------------
    // CardJobCallback
    //---------------------------------------------------------------------------------------------

    /**
     * Answer listener bound to the job that made the request. A subclass overrides one method of
     * each chain: a success goes onSuccessWithExtra, onSuccess, onResult, onInviteResponse, and an
     * error goes onError, onFailure, onInviteError, each passing on to the next by default.
     */
    public static class CardJobCallback<T> implements Request.ResponseListener
    {
        public CardJobCallback()
        {
        }

        public void setJob(T job)
        {
            attach(job);
        }

        public void setOwner(T owner)
        {
            attach(owner);
        }

        public void setTarget(T target)
        {
            attach(target);
        }

        public void bind(T job)
        {
            attach(job);
        }

        @Override
        public void onSuccessWithExtra(Request request, GPrimitive data, GPrimitive extra)
        {
            onSuccess(request, data);
        }

        @Override
        public void onSuccess(Request request, GPrimitive data)
        {
            onResult(request, data);
        }

        public void onResult(Request request, GPrimitive data)
        {
            onInviteResponse(request, data);
        }

        public void onInviteResponse(Request request, GPrimitive data)
        {
        }

        @Override
        public void onError(Request request, String error)
        {
            onFailure(request, error);
        }

        public void onFailure(Request request, String error)
        {
            onInviteError(request, error);
        }

        public void onInviteError(Request request, String error)
        {
        }

        /**
         * The job is known to the subclasses under several names.
         */
        private void attach(T job)
        {
            _job = this.job = m_job = job;
            _owner = owner = job;
            m_target = target = job;
        }

        protected T _job;
        protected T job;
        protected T m_job;
        protected T _owner;
        protected T owner;
        protected T m_target;
        protected T target;
    }

    //---------------------------------------------------------------------------------------------
    // Fields
    //---------------------------------------------------------------------------------------------

    protected GBrirotoPrivate _briroto;
    protected GBrirotoPrivate briroto;
    protected GBrirotoPrivate m_briroto;
    protected GCardPrivate _card;
    protected GCardPrivate card;
    protected GCardPrivate m_card;
}
