/*
 * Deferred task posted to the first card's price view once tooltip 1 has been seen; running it
 * makes the adapter show tooltip 2 below that holder's price text.
 */
package com.daldeza.askme;

final class ShowSecondTooltipRunnable implements Runnable {
    private final QuestionsAdapter adapter;
    private final QuestionViewHolder holder;

    private ShowSecondTooltipRunnable(QuestionsAdapter adapter, QuestionViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    public static Runnable create(QuestionsAdapter adapter, QuestionViewHolder holder) {
        return new ShowSecondTooltipRunnable(adapter, holder);
    }

    @Override
    public void run() {
        adapter.showSecondTooltip(holder);
    }
}
