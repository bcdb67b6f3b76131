/*
 * Abstract contact base holding a label, an address and its normalized form; only the two address
 * strings have getters here.
 */
package com.briroto.android.lib;

abstract class BaseAddress extends BaseContact
{
    protected String label;
    protected String address;
    protected String normalizedAddress;


    public String getAddress()
    {
        return (address);
    }

    public String getNormalizedAddress()
    {
        return (normalizedAddress);
    }
}
