/*
 * Holds one ListenBookChapter, which stays null until setListenBookChapter stores it and is
 * returned unchanged.
 */
package com.zenvivo.fininfo.model.entities;

public class GetListenBookChapterResponse {
	private ListenBookChapter ListenBookChapter;

	public ListenBookChapter getListenBookChapter() {
		return ListenBookChapter;
	}

	public void setListenBookChapter(ListenBookChapter listenBookChapter) {
		ListenBookChapter = listenBookChapter;
	}

}
