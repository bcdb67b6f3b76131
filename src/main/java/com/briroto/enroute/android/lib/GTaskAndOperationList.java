package com.briroto.enroute.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GTask;

/**
 * Tasks and their operations, as one answer of the server.
 */
public interface GTaskAndOperationList extends GCommon
{
    GArray<GTask> getTasks();

    GArray<GOperation> getOperations();
}
