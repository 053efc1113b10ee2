/*
 * Base for writers that take an already built export document and turn it into an ExportResult in
 * exportDocument, which subclasses implement. It stores the document plus three caller callbacks
 * for progress messages, cancellation checks and confirmation prompts. Subclasses reach the first
 * two through helpers that tolerate null, so a writer can run with no callbacks supplied.
 */
package com.garlania.service.business.import_export;

import com.garlania.data.import_export.ExportResult;
import com.garlania.data.import_export.dom.Document;

import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public abstract  class AExportDomWriter {

    private final Consumer<String> messageUpdater;
    private final BooleanSupplier isCancelledFunction;
    private final BiFunction<String, String, Boolean> notificationConfirmationFunction;

    private final Document document;

    public AExportDomWriter(Document document, Consumer<String> messageUpdater, BooleanSupplier isCancelledFunction, BiFunction<String, String, Boolean> notificationConfirmationFunction) {
        this.messageUpdater = messageUpdater;
        this.isCancelledFunction = isCancelledFunction;
        this.notificationConfirmationFunction = notificationConfirmationFunction;
        this.document = document;
    }

    public abstract ExportResult exportDocument(AExportSettings exportSettings);

    public Consumer<String> getMessageUpdater() {
        return messageUpdater;
    }

    public BooleanSupplier getIsCancelledFunction() {
        return isCancelledFunction;
    }

    protected Document getDocument() {
        return document;
    }

    /**
     * With no cancellation callback the export is treated as never cancelled.
     */
    protected boolean isCancelled() {
        if (getIsCancelledFunction() == null) return false;
        return getIsCancelledFunction().getAsBoolean();
    }

    /**
     * A missing message callback makes progress updates do nothing instead of failing.
     */
    protected void updateMessage(String message) {
        if (getMessageUpdater() == null) return;
        getMessageUpdater().accept(message);
    }

    /**
     * This callback is returned as given, with no null-tolerant helper like the other two, so a
     * subclass that uses it must check for null itself.
     */
    public BiFunction<String, String, Boolean> getNotificationConfirmationFunction() {
        return notificationConfirmationFunction;
    }
}
