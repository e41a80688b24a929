/*
 * Shows the pages of one file as a list and lets the user pick a page. The file reference arrives
 * as a Parceler-wrapped BinderFileVO under the "vo" argument. onCreate builds a file from the
 * reference and passes it to a SignFilePresenter, and onViewCreated attaches this fragment so the
 * presenter can push the pages. Picking a page posts it on the EventBus and closes the hosting
 * activity; the close button closes it without posting.
 */
package com.belrazo.binder.ui.pageview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.files.PageGroupAdapter;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MultiPagesContainer;
import com.belrazo.common.framework.R;

import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;

import java.util.List;

public class SignFileFragment extends BaseFragment implements ActionBarProvider, PageGroupView, PageGroupAdapter.PageGroupListener, View.OnClickListener {
    private PageGroupPresenter presenter;
    private BinderFile binderFile;
    private MultiPagesContainer pagesContainer;

    private BinderFileVO getFileVO() {
        if (getArguments() == null) {
            return null;
        }
        // Returns null when the fragment has no arguments.
        BinderFileVO vo = Parcels.unwrap(getArguments().getParcelable("vo"));
        return vo;
    }

    @Override
    public ActionBarConfig createActionBarConfig(boolean animation) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView view) {
                // Reads binderFile, so the config must be built after onCreate.
                view.setTitle(binderFile.getName());
                view.hideLeftButton();
                view.setRightButtonText(R.string.Close);
            }
        };
    }

    public ActionBarConfig getActionBarConfig(boolean animation) {
        return createActionBarConfig(animation);
    }

    @Override
    public void onClick(View view) {
        // Any click routed here closes the hosting activity.
        UiUtils.closeActivity(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new SignFilePresenter();
        BinderFileVO vo = getFileVO();
        // Requires a "vo" argument: with none, getFileVO returns null and this call throws. Sign
        // files get a SignatureFile and other files a plain BinderFile, each given only the item
        // id and the object id.
        if (vo.isSignFile()) {
            binderFile = new SignatureFile();
        } else {
            binderFile = new BinderFile();
        }
        binderFile.setId(vo.getItemId());
        binderFile.setObjectId(vo.getObjectId());
        // init runs before onViewCreated attaches the view, so the presenter already holds the
        // file when it pushes the pages.
        presenter.init(binderFile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_page_group, container, false);

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pagesContainer = (MultiPagesContainer) view.findViewById(R.id.multi_pages_container);
        pagesContainer.setOnPreviewClickListener(this);
        presenter.attachView(this);
        view.findViewById(R.id.btn_close).setOnClickListener(this);
    }

    @Override
    public void setListItems(List<Page> list) {
        pagesContainer.setListItems(list);
    }

    @Override
    public void onPageSelected(Page item, boolean selected) {

    }

    @Override
    public void onPageClicked(Page page) {
        // Posts the page with action code 169 on the default EventBus before the activity closes.
        ActionPayload payload = new ActionPayload(page, 169);
        EventBus.getDefault().post(payload);
        UiUtils.closeActivity(getActivity());
    }
}
