/*
 * Holds the fields of one parser result: status code and message, title, content, an entry flag, a
 * template id and a url. Only content and title can be read back, and toString prints all seven
 * fields.
 */
package com.zenvivo.fininfo.view;

public class ParserResponse {

    private int status_code;
    private String statusMsg;
    private String title;
    private String content;
    private boolean isEntry;
    private String templateId;
    private String url;

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        // Labels three fields in snake_case (status_msg, is_entry, template_id) even though the
        // Java fields are camelCase.
        return "ParserResponse{" +
                "status_code=" + status_code +
                ", status_msg='" + statusMsg + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", is_entry=" + isEntry +
                ", template_id='" + templateId + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
