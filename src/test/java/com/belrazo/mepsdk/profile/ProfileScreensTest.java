package com.belrazo.mepsdk.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.HomeSession;
import com.belrazo.mepsdk.profile.edit.EditProfileFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * D5 / D6: a user's profile screen shows who they are and how to reach them; one's own profile
 * has the edit button, and the editor saves the name to the account.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
    @Rule
    public HomeSession session = new HomeSession();

    @Before
    public void signIn() {
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        session.signIn("alice@example.com", "alice-pass");
    }

    private ProfileDetailsActivity open(User2 user) {
        ProfileDetailsActivity activity = Robolectric.buildActivity(ProfileDetailsActivity.class,
                ProfileDetailsActivity.createIntentHidingPassword(RuntimeEnvironment.getApplication(), user, false)).setup().get();
        HomeSession.idle();
        return activity;
    }

    @Test
    public void anotherUsersProfileShowsTheirNameAndEmailButNoEditButton() {
        ProfileDetailsActivity activity = open(new User2("user-2", ""));

        TextView name = activity.findViewById(R.id.profile_detail_name);
        assertTrue(name.getText().toString().startsWith("Bob"));
        View email = activity.findViewById(R.id.profile_detail_misc_email);
        assertEquals(View.VISIBLE, email.getVisibility());
        assertTrue(texts(email).contains("bob@example.com"));
        assertEquals(View.GONE, activity.findViewById(R.id.profile_detail_edit).getVisibility());
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void theOwnProfileEditorSavesTheNewName() {
        ProfileDetailsActivity activity = open(SessionManager.getInstance().getCurrentUser());
        activity.findViewById(R.id.profile_detail_edit).performClick();
        HomeSession.idle();
        Fragment editor = activity.getSupportFragmentManager().findFragmentByTag(EditProfileFragment.class.getSimpleName());
        ((EditText) editor.getView().findViewById(R.id.edit_profile_first_name)).setText("Alicia");
        editor.getView().findViewById(R.id.btn_edit_profile_save).performClick();
        HomeSession.idle();

        assertEquals("Alicia", SessionManager.getInstance().getCurrentUser().getFirstName());
        assertTrue(editor.isRemoving() || !editor.isAdded());
    }
}
