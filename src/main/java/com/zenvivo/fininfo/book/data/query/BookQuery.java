package com.zenvivo.fininfo.book.data.query;

/**
 * Names the book a page view reads. An id of 0 or below is a text that is not a stored book, so
 * no reading position is kept for it.
 */
public class BookQuery {

    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
