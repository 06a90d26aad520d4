/*
 * Holds the plain fields that AskMeApi.parseQuestions fills from the server's JSON; being
 * Serializable lets the whole object travel in an Intent extra.
 */
package com.daldeza.askme;

import java.io.Serializable;

/**
 * A question from the timeline, handed between screens as the QUESTION_DATA extra. Times are in
 * seconds: it expires timeLeftSeconds after createdAt.
 */
class PendingQuestion implements Serializable {
    int questionId;
    String subject;
    String timeLeftLabel;
    // "USD" or "POINTS".
    String currency;
    /**
     * Whole units: QuestionDetailActivity shows 5 in USD as "$5 (USD)" and 50 in POINTS as "50
     * points".
     */
    int price;
    String thumbnailUrl;
    String imageUrl;
    long timeLeftSeconds;
    long createdAt;
}
