package com.zenvivo.fininfo.event.book;

/**
 * Posted by the bookshelf when its first notebook query fails, so the book tab can move on to
 * another tab.
 */
public class EmptyShelfEvent {
}
