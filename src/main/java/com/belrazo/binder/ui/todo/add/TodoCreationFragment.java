/*
 * Shows the controls for starting a new to-do in one binder: a sort button, and an add button that
 * is visible only while the presenter's canCreate returns true. The binder arrives as a wrapped
 * UserBinderVO under the "UserBinderVO" argument. onCreate builds a presenter for it, and
 * onViewCreated attaches this fragment as that presenter's view, after which presenter callbacks
 * refresh the add button. While the fragment exists it listens on the default EventBus, and each
 * ActivityItem event rebinds it to that event's binder with a fresh presenter. Tapping add opens
 * AddTodoFragment in an MXStackActivity with a copy of this fragment's arguments.
 */
package com.belrazo.binder.ui.todo.add;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.activity.ActivityItem;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

public class TodoCreationFragment extends
        BasePresenterFragment<TodoCreationPresenter> implements
        TodoCreationView {
    private TextView sortByView;
    private TextView addTodoView;

    private UserBinder binder;
    /**
     * Read only once, in onViewCreated, so it takes effect only if setSortClickListener is called
     * before the view is created.
     */
    private View.OnClickListener sortClickListener;

    /**
     * The old presenter is detached and cleaned up before the new one is made, so its interactors
     * are released. The new presenter is attached at once, and the stored argument is overwritten
     * so that the add button passes on the new binder.
     */
    private void bindBinder(UserBinder binder) {
        // release the previous presenter if it exists
        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
            presenter = null;
        }

        this.binder = binder;

        if (getArguments() != null) {
            getArguments().putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        }
        presenter = new TodoCreationPresenterImpl();
        presenter.initBinder(this.binder);
        presenter.attachView(this);
    }

    @Override
    public void updateAddVisibility() {
        boolean canAdd = presenter!=null && presenter.canCreate();
        addTodoView.setVisibility(canAdd ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDataChanged () {
        updateAddVisibility();
    }

    /*
     * ================================
     * Base Methods
     * ================================
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold the UserBinderVO parcel. The presenter is only initialised here
        // and gets its view in onViewCreated, because attaching fetches data whose callbacks touch
        // addTodoView.
        binder = ((UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"))).toUserBinder();
        presenter = new TodoCreationPresenterImpl();
        presenter.initBinder(binder);
        EventBus.getDefault().register(this);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        return inflater.inflate(R.layout.fragment_todo_creation, container, false);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so events stop arriving once the fragment is
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRootView = (ViewGroup) view.findViewById(R.id.layout_todo_creation_root);
        sortByView = (TextView) view.findViewById(R.id.tv_sort_by);
        addTodoView = (TextView) view.findViewById(R.id.tv_add_todo);
        addTodoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // The arguments are copied into a new Bundle, so AddTodoFragment receives the
                // current binder, including one set by bindBinder.
                args.putAll(getArguments());
                UiUtils.startFragment(getActivity(), MXStackActivity.class, AddTodoFragment.class.getName(), args, AddTodoFragment.TAG);
            }
        });

        sortByView.setOnClickListener(sortClickListener);
        presenter.attachView(this);
    }

    @Subscribe
    public void processEvents(ActivityItem item) {
        // Rebinds to the binder carried by the event.
        bindBinder(item.getItem());
    }

    public void setSortClickListener(View.OnClickListener listener) {
        sortClickListener = listener;
    }
}
