package com.zenvivo.fininfo.model.entities;

/**
 * 服务器书籍的一个章节（AppApi.getBookChapter 的结果）
 */
public class ListenBookChapter {
}
