/*
 * Gives a read-only view of a GArray in which each element is converted by a Mapper when it is
 * read. length, at, elements and iterator all delegate to the source and map on access. The mapper
 * therefore runs again on every read, and changes to the source show through. clone() is the
 * exception: it maps every element once into a new GVector.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;

import java.util.Enumeration;
import java.util.Iterator;

class MappedArray<FROM, TO> implements GArray<TO>
{
    /**
     * Wraps the source iterator and maps each value as next() returns it.
     */
    private class MappedIterator implements Iterator<TO>
    {
        public MappedIterator(Iterator<FROM> source, Mapper<FROM, TO> mapper)
        {
            this.source = source;
            this.mapper = mapper;
        }

        @Override
        public boolean hasNext()
        {
            return source.hasNext();
        }

        @Override
        public TO next()
        {
            FROM value = source.next();
            return mapper.map(value);
        }

        @Override
        public void remove()
        {
        }

        private Iterator<FROM> source;
        private Mapper<FROM, TO> mapper;
    }

    /**
     * Does the same as MappedIterator, for the Enumeration interface.
     */
    private class MappedEnumeration implements Enumeration<TO>
    {
        public MappedEnumeration(Enumeration<FROM> source, Mapper<FROM, TO> mapper)
        {
            this.source = source;
            this.mapper = mapper;
        }

        @Override
        public boolean hasMoreElements()
        {
            return source.hasMoreElements();
        }

        @Override
        public TO nextElement()
        {
            FROM value = source.nextElement();
            return mapper.map(value);
        }

        private Enumeration<FROM> source;
        private Mapper<FROM, TO> mapper;
    }

    public MappedArray(GArray<FROM> source, Mapper<FROM, TO> mapper)
    {
        this.source = source;
        this.mapper = mapper;
    }

    @Override
    public int length()
    {
        return source.length();
    }

    @Override
    public TO at(int i)
    {
        // Each call maps again, so reading the same index twice calls the mapper twice.
        FROM value = source.at(i);
        return mapper.map(value);
    }

    @Override
    public Enumeration<TO> elements()
    {
        return new MappedEnumeration(source.elements(), mapper);
    }

    @Override
    public Iterator<TO> iterator()
    {
        return new MappedIterator(source.iterator(), mapper);
    }

    @Override
    public GArray<TO> clone()
    {
        // Builds a snapshot instead of another view, so later changes to the source or the mapper
        // do not reach the copy.
        int length = source.length();

        GVector<TO> copy = new GVector<TO>(length);

        for (int i = 0; i < length; ++i)
        {
            FROM value = source.at(i);
            TO mappedValue = mapper.map(value);
            copy.addElement(mappedValue);
        }

        // The copy is a GVector, not a MappedArray, and holds the mapped values.
        return copy;
    }

    private GArray<FROM> source;
    private Mapper<FROM, TO> mapper;
}
