package com.zenvivo.fininfo.event.book;

/**
 * Asks the bookshelf to reload its list, e.g. after books were deleted.
 */
public class BookRefreshEvent {
    private final int type;

    public BookRefreshEvent(int type) {
        this.type = type;
    }
}
