package com.alnonor.mobile.webservices.models;

import java.util.List;

public class PhotoComments {
    public Result result;

    /**
     * One page of comments plus the inherited pagination block.
     */
    public class Result extends PaginationModel
    {
        public List<PhotoCommentModel> PhotoComment;
    }
}
