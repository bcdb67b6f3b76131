package com.briroto.android.lib;

/**
 * Request class addressing a tagged member of a group.
 */
class TagMemberRequest extends Request
{
    /**
     * Unique group id.
     */
    private String groupId;

    /**
     * Tagged member id in group.
     */
    private String memberId;

    /**
     * Constructs the sub url to access the resource.
     *
     * @param out String buffer to place the url in.
     *
     * @return false
     */
    @Override
    public boolean url(StringBuilder out)
    {
        out.append("tags/");
        // Ids are appended without encoding, so they must be path-safe. A null id appends the text
        // null.
        out.append(groupId);
        out.append("/members/");
        out.append(memberId);
        return false;
    }

    /**
     * Constructor.
     *
     * @param listener     Listener for response from request.
     * @param owner        Owned by this group.
     * @param memberId Tagged member id in group.
     */
    public TagMemberRequest(ResponseListener listener, GGroupPrivate owner, String memberId)
    {
        this.listener = listener;
        // owner must be non-null. The group id is copied here, so later changes to the group's id
        // do not affect the path.
        this.groupId = owner.getId();
        this.memberId = memberId;
    }

    /**
     * Indicates what kind of HTTP request should be performed.
     *
     * @return Request type.
     */
    @Override
    public int methodType()
    {
        return 4;
    }
}
