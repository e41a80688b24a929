package com.belrazo.binder.model.vo;

import com.belrazo.binder.model.entity.WorkflowTask;

import java.io.Serializable;

/**
 * An attachment of a transaction step that must be read: which one, passed to the page viewer
 * that shows it and back to the step when it has been read.
 */
public class MandatoryReadAttachmentVO implements Serializable {
    public static final String KEY = "MandatoryReadAttachmentVO.KEY";

    public String attachmentId;
    private transient WorkflowTask.MandatoryRead mandatoryRead;

    public void setMandatoryRead(WorkflowTask.MandatoryRead mandatoryRead) {
        this.mandatoryRead = mandatoryRead;
        this.attachmentId = mandatoryRead == null || mandatoryRead.attachment == null ? null : mandatoryRead.attachment.getId();
    }

    public WorkflowTask.MandatoryRead getMandatoryRead() {
        return mandatoryRead;
    }
}
