/*
 * Lists all attachments of one service request, which is read from the "UserBinderVO" argument. An
 * SRBinderPresenterImpl is made and given the request in onCreate. The view is attached only after
 * the adapter exists, so when the presenter pushes files through showItems the adapter is already
 * there. The toolbar's back icon finishes the hosting activity.
 */
package com.belrazo.mepsdk.attach;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

import java.util.List;

/**
 * All attachments of a service request (argument "UserBinderVO"), opened from its detail screen;
 * a row opens the file.
 */
public class SrAttachmentActivity extends BasePresenterFragment<SRBinderPresenter> implements SRItemsView, View.OnClickListener {
    public static final String TAG = SrAttachmentActivity.class.getSimpleName();

    private AttachmentAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must hold this parcel; without the arguments bundle this line fails
        // before the presenter is made.
        UserBinderVO vo = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        presenter = new SRBinderPresenterImpl();
        // The presenter gets the plain UserBinder built from the view object, before any view
        // exists.
        presenter.initialize(vo.toUserBinder());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_sr_attachments, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.sr_attachments_toolbar);
        toolbar.setTitle(R.string.mep_Attachments);
        toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        toolbar.setNavigationOnClickListener(this);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.sr_attachments_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new AttachmentAdapter(getContext());
        list.setAdapter(adapter);
        // Attaching last keeps the presenter from reaching showItems before the adapter has been
        // set.
        presenter.attachView(this);
    }

    @Override
    public void showItems(List<BinderFile> items) {
        // A null list is ignored, so the files shown last stay on screen.
        if (items != null) {
            adapter.setAttachments(items);
        }
    }

    @Override
    public void onClick(View v) {
        // The toolbar's back icon is the only view with this listener, so any click closes the
        // screen.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
