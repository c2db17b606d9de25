/*
 * Two-level reply of the chat robot: answer wraps textAnswer, the reply text. Either level is null
 * when unset, so a reader must check answer before reading textAnswer.
 */
package com.zenvivo.fininfo.model.entities;

/**
 * 聊天机器人的回答
 */
public class QuestionResponse {

    private Answer answer;

    public Answer getAnswer() {
        return answer;
    }

    public void setAnswer(Answer answer) {
        this.answer = answer;
    }

    public static class Answer {

        private String textAnswer;

        public String getTextAnswer() {
            return textAnswer;
        }

        public void setTextAnswer(String textAnswer) {
            this.textAnswer = textAnswer;
        }
    }
}
