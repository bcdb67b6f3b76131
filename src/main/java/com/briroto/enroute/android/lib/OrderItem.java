/*
 * One order item read from a server packet by fixed keys, with setters for every field but the id
 * and a merge that copies another item's values in.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.enroute.android.api.GOrderItem;

class OrderItem implements GOrderItemPrivate
{
	public OrderItem(GPrimitive prim)
	{
		// The id is assigned only in this constructor; no setter or merge changes it afterwards.
		_id = prim.getString(H.str("id"));
		_name = prim.getString(H.str("name"));
		_status = prim.getString(H.str("status"));
		_quantity = prim.getLong(H.str("quantity"));
		_location = prim.getString(H.str("location"));
		_foreignId = prim.getString(H.str("foreign_id"));
		_avatarUrl = prim.getString(H.str("avatar_url"));
	}

	//
	// GOrderItemPrivate interface
	//

	public void merge(GOrderItem orderItem)
	{
		// Copies all other fields from the given item, so merging keeps this item's identity even
		// when the source id differs.
		_name = orderItem.getName();
		_status = orderItem.getStatus();
		_quantity = orderItem.getQuantity();
		_location = orderItem.getLocation();
		_foreignId = orderItem.getForeignId();
		_avatarUrl = orderItem.getAvatarUrl();
	}

	//
	// GOrderItem interface
	//

	public String getId()
	{
		return _id;
	}

	public String getName()
	{
		return _name;
	}

	public String getStatus()
	{
		return _status;
	}

	public long getQuantity()
	{
		return _quantity;
	}

	public String getLocation()
	{
		return _location;
	}

	public String getForeignId()
	{
		return _foreignId;
	}

	public String getAvatarUrl()
	{
		return _avatarUrl;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public void setStatus(String status)
	{
		_status = status;
	}

	public void setQuantity(long quantity)
	{
		_quantity = quantity;
	}

	public void setLocation(String location)
	{
		_location = location;
	}

	public void setForeignId(String foreignId)
	{
		_foreignId = foreignId;
	}

	public void setAvatarUrl(String avatarUrl)
	{
		_avatarUrl = avatarUrl;
	}

	private String _id;
	private String _name;
	private String _status;
	private long _quantity;
	private String _location;
	private String _foreignId;
	private String _avatarUrl;
}
