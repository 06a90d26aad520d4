/*
 * Deferred task that onBindViewHolder posts to the first card's time-left view; when the UI thread
 * runs it, the adapter shows tooltip 1 anchored to that holder.
 */
package com.daldeza.askme;

final class ShowFirstTooltipRunnable implements Runnable {
    private final QuestionsAdapter adapter;
    private final QuestionViewHolder holder;

    private ShowFirstTooltipRunnable(QuestionsAdapter adapter, QuestionViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    public static Runnable create(QuestionsAdapter adapter, QuestionViewHolder holder) {
        return new ShowFirstTooltipRunnable(adapter, holder);
    }

    @Override
    public void run() {
        adapter.showFirstTooltip(holder);
    }
}
