/*
 * BinderFile subtype for signature documents. Pages and signees are not stored: each call sends a
 * RETRIEVE_LIST request and builds a new list. Each child gets the id from the response and this
 * file's objectId. getNextSignee combines sign_by_order, my_signee and the signee list in list
 * order. As a Parcelable it writes only id and objectId, so a rebuilt file reads every property
 * again on demand.
 */
package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class SignatureFile extends BinderFile implements Parcelable {

    /**
     * Cached Member, reused while the creator id from the server stays the same.
     */
    private Member creator;

    public SignatureFile() {
    }

    /**
     * Get the first page of the signature document.
     *
     * @return the first page of the signature file.
     */
    @Override
    public Page getFirstPage() {
        // Sends a full pages request just to take the first page; an empty result gives null.
        List<Page> pages = this.getPages();
        if (pages.size() > 0) {
            return pages.get(0);
        } else {
            return null;
        }
    }

    /**
     * Get the page count.
     *
     * @return the number of page for this signature file.
     */
    @Override
    public int getPageCount() {
        // Each count sends its own pages request.
        return this.getPages().size();
    }

    /**
     * Get the pages list in this signature document.
     *
     * @return the page list.
     */
    @Override
    public List<Page> getPages() {
        // A new list on every call, filled by the callback; null items in the response are
        // skipped.
        final List<Page> pages = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setId(id);
        request.setObjectId(objectId);
        request.addParameter("property", "pages");
        client.sendSyncRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    ResponseData responseData = response.getData();
                    List<ResponseData> pageList = responseData.getDataList("pages");
                    for (ResponseData data : pageList) {
                        if (data == null) {
                            continue;
                        }
                        String id = data.getString("id");
                        Page page = new Page();
                        page.setId(id);
                        page.setObjectId(objectId);
                        pages.add(page);
                    }
                }
            }
        });
        return pages;
    }

    @Override
    public boolean isDeleted() {
        return super.getBooleanProperty("is_deleted");
    }

    public PageResource getConvertedPdf() {
        String pdfResId = getStringProperty("converted_pdf_resource");
        // Both null and empty ids give null; otherwise the resource points at that id within this
        // file's object scope.
        if (pdfResId != null && !pdfResId.equals("")) {
            PageResource resource = new PageResource();
            resource.setId(pdfResId);
            resource.setObjectId(objectId);
            return resource;
        }
        return null;
    }

    /**
     * Get the next signee to sign document in a signature document.
     *
     * @return the signee who should sign in next.
     */
    public SignatureSigner getNextSignee() {
        // In case sign_by_order is true , we should return current first signee who hasn't
        // finish.
        if (!this.isSignByOrder()) {
            // Without a required signing order, the current user's own signee comes first if it
            // has not submitted yet.
            SignatureSigner mySignee = this.getMySignee();
            if (mySignee != null && !mySignee.isSubmitted()) {
                return mySignee;
            }
        }

        // get first signee not submitted in signees.
        List<SignatureSigner> signees = getSignees();
        for (SignatureSigner signee : signees) {
            if (!signee.isSubmitted()) {
                return signee;
            }
        }

        // Null when the list is empty or every signee has submitted.
        return null;
    }

    public String getOrderNumber() {
        return super.getStringProperty("order_number");
    }

    @Override
    public String getName() {
        return super.getStringProperty("name");
    }

    public List<SignatureSigner> getSignees() {
        // A new list on each call, built from the signee property; null items are skipped.
        final List<SignatureSigner> signees = new ArrayList<>();
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setId(id);
        request.setObjectId(objectId);
        request.addParameter("property", "signee");
        client.sendSyncRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    ResponseData responseData = response.getData();
                    List<ResponseData> signeeList = responseData.getDataList("signee");
                    for (ResponseData data : signeeList) {
                        if (data == null) {
                            continue;
                        }
                        String id = data.getString("id");
                        SignatureSigner signer = new SignatureSigner();
                        signer.setId(id);
                        signer.setObjectId(objectId);
                        signees.add(signer);
                    }
                }
            }
        });
        return signees;
    }

    /**
     * Returns signees who have data elements, i.e added in the signature document.
     *
     * @return a list of signees who have data elements.
     */
    public List<SignatureSigner> getActiveSignees() {
        List<SignatureSigner> activeSignees = new ArrayList<>();
        List<SignatureSigner> signees = getSignees();
        for (SignatureSigner signee : signees) {
            // Keeps signees whose element count is above zero; each check reads that signee's
            // count separately.
            if (signee.getElementsCount() > 0) {
                activeSignees.add(signee);
            }
        }
        return activeSignees;
    }

    public int getStatus() {
        return super.getIntProperty("status");
    }

    public boolean isSigned() {
        // True only when the status equals 30; any other value, including the 0 that
        // getIntProperty gives without a client, is false.
        return getStatus() == 30;
    }

    public boolean isSignByOrder() {
        return super.getBooleanProperty("sign_by_order");
    }

    public SignatureSigner getMySignee() {
        String signee = super.getStringProperty("my_signee");
        SignatureSigner me = null;
        // A null or empty my_signee gives null; otherwise it builds a new SignatureSigner on each
        // call.
        if (!StringUtils.isEmpty(signee)) {
            me = new SignatureSigner();
            me.setId(signee);
            me.setObjectId(objectId);
        }
        return me;
    }

    @Override
    public long getCreatedTime() {
        return super.getLongProperty("created_time");
    }

    @Override
    public long getUpdatedTime() {
        return super.getLongProperty("updated_time");
    }

    @Override
    public Member getCreator() {
        String creatorId = super.getStringProperty("creator");
        if (!StringUtils.isEmpty(creatorId)) {
            // Reuses the cached Member while the ids match and replaces it when they differ; an
            // empty id clears the cache.
            if (creator == null || !StringUtils.equals(creator.getId(), creatorId)) {
                creator = new Member();
                creator.setId(creatorId);
                creator.setObjectId(objectId);
            }
        } else {
            creator = null;
        }

        return creator;
    }

    @Override
    public boolean isSignable() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes id and then objectId; createFromParcel must read them in this same order.
        parcel.writeString(getId());
        parcel.writeString(getObjectId());
    }

    public static final Parcelable.Creator<SignatureFile> CREATOR =
            new Parcelable.Creator<SignatureFile>() {
                @Override
                public SignatureFile createFromParcel(Parcel parcel) {
                    // Rebuilds through the no-argument constructor with only the two ids, so the
                    // cached creator is not carried over.
                    SignatureFile signatureFile = new SignatureFile();
                    String id = parcel.readString();
                    String objectId = parcel.readString();
                    signatureFile.setId(id);
                    signatureFile.setObjectId(objectId);
                    return signatureFile;
                }

                @Override
                public SignatureFile[] newArray(int i) {
                    return new SignatureFile[i];
                }
            };
}
