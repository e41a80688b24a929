/*
 * Declares signature operations: turning signing on or off, listing the signatures in a binder
 * folder, and loading a file's signature fields as pages. It also covers signing a board with
 * results reported to a SignatureInteractor2 listener, sending a signature request to email
 * addresses, and cleanup.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem2;

import java.util.List;

public interface SignatureInteractor {
    void setSignatureEnabled(boolean enabled, ResultCallback<Void> callback);

    void retrieveSignatures(BinderFolder folder, ResultCallback<List<EntityBase>> callback);

    void retrieveSignatureFields(SignatureFile file, ResultCallback<List<Page>> callback);

    void signDocument(Board board, SignatureInteractor2.SignatureListener listener);

    void sendSignatureRequest(String email, List<String> emails,
                              ResultCallback<TodoItem2> callback);

    void cleanup();
}
