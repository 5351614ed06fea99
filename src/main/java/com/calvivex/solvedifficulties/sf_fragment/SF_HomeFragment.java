/*
 * Shows a list of letters kept in Realm that belong to users other than the signed-in one, plus a
 * header image and an entry to the issue screen. When fewer than 50 such letters are stored, it
 * asks the presenter for users; the success callback pairs each received user with a string from
 * the letter_contents array, writes both to Realm in one transaction, then re-queries and fills
 * the adapter. Tapping a letter opens a handbook screen the first time the stored flag is unset,
 * and the letter detail screen afterwards.
 */
package com.calvivex.solvedifficulties.sf_fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import cn.bingoogolapple.androidcommon.adapter.BGAOnRVItemClickListener;

import com.bumptech.glide.Glide;
import com.calvivex.solvedifficulties.R;
import com.calvivex.solvedifficulties.sf_activity.SF_HandbookActivity;
import com.calvivex.solvedifficulties.sf_activity.SF_IssueActivity;
import com.calvivex.solvedifficulties.sf_activity.SF_LetterDetailActivity;
import com.calvivex.solvedifficulties.sf_adapter.SF_LetterAdapter;
import com.calvivex.solvedifficulties.sf_base.SF_BaseActivity;
import com.calvivex.solvedifficulties.sf_model.SF_LetterMo;
import com.calvivex.solvedifficulties.sf_model.UserSFMo;
import com.calvivex.solvedifficulties.sf_model.sf_vo.UserVo;
import com.calvivex.solvedifficulties.sf_mvp.sf_user.SF_UserPresenter;
import com.calvivex.solvedifficulties.sf_mvp.sf_user.SF_UserViews;
import com.calvivex.solvedifficulties.sf_utils.SF_AppUtil;
import com.calvivex.solvedifficulties.sf_utils.SF_PropertiesUtil;
import com.calvivex.solvedifficulties.sf_utils.SF_ScreenUtil;
import com.calvivex.solvedifficulties.sf_utils.SF_SpacesItemDecoration;
import com.calvivex.solvedifficulties.sf_utils.SF_UserUtil;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class SF_HomeFragment extends Fragment implements SF_UserViews, BGAOnRVItemClickListener {

    @BindView(R.id.hRlv)
    RecyclerView hRlv;
    @BindView(R.id.homeTopIv)
    ImageView homeTopIv;
    private SF_LetterAdapter adapter;
    private SF_UserPresenter userPresenter;
    private SF_BaseActivity activity;
    private Unbinder unbinder;
    /**
     * Opened when the fragment object is constructed and closed in onDestroy; every query and
     * write here goes through this one instance.
     */
    private Realm realm = Realm.getDefaultInstance();
    /**
     * Index i holds the text stored for the letter with id i + 1.
     */
    private String[] contents;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.fragment_home, container, false);
        unbinder = ButterKnife.bind(this, view);
        // The cast requires the host activity to be an SF_BaseActivity.
        activity = (SF_BaseActivity) getActivity();
        initView();
        return view;
    }

    private void initView() {
        // Passing this as the view routes getUserSuccess and the other callbacks back to this
        // fragment.
        userPresenter = new SF_UserPresenter(this);
        contents = getResources().getStringArray(R.array.letter_contents);

        Glide.with(activity).load(SF_AppUtil.getLoadDataResponse().getStaticUrl() +
                "upload/100-170/15905683287609797.png").into(homeTopIv);

        hRlv.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new SF_LetterAdapter(hRlv, activity);
        hRlv.setAdapter(adapter);
        adapter.setOnRVItemClickListener(this);

        // The same 15dp value, converted to pixels, is passed as both spacing arguments.
        hRlv.addItemDecoration(new SF_SpacesItemDecoration(SF_ScreenUtil.dip2px(activity, 15),
                SF_ScreenUtil.dip2px(activity, 15)));

        // Excluding the current user's id keeps the signed-in user's own letters out of the list.
        RealmResults<SF_LetterMo> realmResults = realm.where(SF_LetterMo.class)
                .notEqualTo("userId", SF_UserUtil.getUser().getUserId())
                .findAll();

        // The 50 here matches the 50 passed to getUser; for example 30 stored letters triggers a
        // request, while 50 or more are shown straight from Realm.
        if (realmResults.size() < 50) {
            userPresenter.getUser(0, 50, 1);
        } else {
            // The live results are copied into an ArrayList because setData is given a list.
            ArrayList<SF_LetterMo> list = new ArrayList<>(realmResults);
            adapter.setData(list);
        }
    }

    @OnClick({R.id.issueLl})
    public void onViewClicked(View v) {
        switch (v.getId()) {
            case R.id.issueLl:
                SF_IssueActivity.jump(activity);
                break;
            default:
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Views are unbound before the Realm is closed; the Realm is not used after this point.
        unbinder.unbind();
        realm.close();
    }

    @Override
    public void getUserSuccess(List<UserVo> list) {
        // A reply with fewer than 50 users writes nothing, so the list stays as it was.
        if (list.size() < 50) {
            return;
        }

        //将获取的用户和情书存入数据库
        realm.beginTransaction();
        // One user row and one letter row are created per content string, so the loop runs
        // contents.length times and reads the user at the same index.
        for (int i = 0; i < contents.length; i++) {
            UserVo user = list.get(i);

            UserSFMo userMo = realm.createObject(UserSFMo.class);
            userMo.setUserId(user.getUserId());
            userMo.setFace(user.getFace());
            userMo.setNick(user.getNick());
            userMo.setSex(user.getSex());
            userMo.setSign(user.getSign());
            userMo.setConstellation(user.getConstellation());

            SF_LetterMo letterMo = realm.createObject(SF_LetterMo.class);
            // Letter ids start at 1, so contents[0] becomes letter 1.
            letterMo.setLetterId(i + 1);
            letterMo.setUserId(userMo.getUserId());
            letterMo.setContent(contents[i]);
            letterMo.setHug(false);
        }
        // Committing before the query below lets it see the rows just written along with any
        // stored earlier.
        realm.commitTransaction();

        //加载数据
        RealmResults<SF_LetterMo> realmResults = realm.where(SF_LetterMo.class)
                .notEqualTo("userId", SF_UserUtil.getUser().getUserId())
                .findAll();
        ArrayList<SF_LetterMo> letters = new ArrayList<>(realmResults);
        adapter.setData(letters);
    }

    /**
     * A failed request is ignored and the list keeps its current data.
     */
    @Override
    public void getUserListFailed(String message) {

    }

    @Override
    public void onBegin() {

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onMessageShow(String msg) {

    }

    @Override
    public void onRVItemClick(ViewGroup parent, View itemView, int position) {
        //跳转教学页面
        if (!SF_PropertiesUtil.getInstance().getBoolean(SF_PropertiesUtil.SpKey.isFirst, false)) {
            SF_PropertiesUtil.getInstance().setBoolean(SF_PropertiesUtil.SpKey.isFirst, true);
            SF_HandbookActivity.jump(activity, adapter.getData().get(position).getLetterId());
        } else {
            //跳转信件详情页
            SF_LetterDetailActivity.jump(activity, adapter.getData().get(position).getLetterId());
        }
    }

}
