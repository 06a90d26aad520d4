/*
 * Stores one Realm row per answered question. AnswerUploadListener writes one with
 * copyToRealmOrUpdate after each successful upload, so uploading again for the same question
 * replaces the row instead of adding one.
 */
package com.daldeza.askme;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm row marking a question as answered. The primary key allows only one row per questionId.
 */
public class PersistedAnswer extends RealmObject {
    @PrimaryKey
    private int questionId;

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }
}
