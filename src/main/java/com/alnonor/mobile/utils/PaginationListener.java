/*
 * Callback through which a pagination result for one object type is handed to a caller.
 */
package com.alnonor.mobile.utils;

import com.alnonor.mobile.synclog.SyncLogObjectType;
import com.alnonor.mobile.webservices.models.PaginationModel;

public interface PaginationListener {
    void paginationResponse(SyncLogObjectType objectType,
                            PaginationModel.Pagination response);
}
