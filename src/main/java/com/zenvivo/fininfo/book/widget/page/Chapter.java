package com.zenvivo.fininfo.book.widget.page;

import java.util.ArrayList;
import java.util.List;

/**
 * One laid-out page: the title of its chapter, its lines in text order (a line that ends a
 * paragraph keeps its line break, so the lines join back to the text) and how many of them the
 * page view shows.
 */
public class Chapter {

    public String title;
    public List<String> lines = new ArrayList<>();
    public int visibleCount;
}
