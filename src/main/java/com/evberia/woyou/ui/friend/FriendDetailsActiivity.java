/*
 * Shows one friend's profile, read from a ContactInfoModel passed as a serializable intent extra.
 * onCreate unpacks the model, binds the text views in initView and only then fills them in
 * setViewValue, because the view fields are null until bound. The title bar's left button just
 * finishes the activity.
 */
package com.evberia.woyou.ui.friend;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.ui.basic.BaseContactUtil;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

/**
 * 好友的详细信息界面
 */
public class FriendDetailsActiivity extends BasicActivity  {
    private ContactInfoModel mContactInfoModel;
    private TextView mSelfDescription;
    private TextView mSelfDescriptionHint;
    private TextView mAge;
    private TextView mBirthday;
    private TextView mAnimal;
    private TextView mBlood;
    private TextView mConstellation;
    private TextView mCompany;
    private TextView mSchool;
    private TextView mLove;

    /**
     * The caller must fill this extra key; without it the model is null and setViewValue throws on
     * its first getter call.
     */
    public static final String BUNDLE_CONTACTINFO_MODEL = "contactnfo_model";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_woyou_detail);
        mContactInfoModel = (ContactInfoModel) this.getIntent().getSerializableExtra(BUNDLE_CONTACTINFO_MODEL);
        initView();
        setViewValue();
        View backButton = this.findViewById(R.id.left_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendDetailsActiivity.this.finish();
            }
        });
    }

    private void initView() {
        mSelfDescription = (TextView) this.findViewById(R.id.self_description);
        mSelfDescriptionHint = (TextView) this.findViewById(R.id.self_description_hint);
        mAge = (TextView) this.findViewById(R.id.age);
        mBirthday = (TextView) this.findViewById(R.id.birthday);
        mAnimal = (TextView) this.findViewById(R.id.animal);
        mBlood = (TextView) this.findViewById(R.id.blood);
        mConstellation = (TextView) this.findViewById(R.id.constellation);
        mCompany = (TextView) this.findViewById(R.id.company);
        mSchool = (TextView) this.findViewById(R.id.school);
        mLove = (TextView) this.findViewById(R.id.love);
    }

    private void setViewValue() {
        // A null or empty description hides the description text and shows the hint view instead,
        // so only one of the two is visible.
        if (!StringUtil.isNullOrEmpty(mContactInfoModel.getDescription())) {
            mSelfDescription.setVisibility(View.VISIBLE);
            mSelfDescriptionHint.setVisibility(View.GONE);
            mSelfDescription.setText(mContactInfoModel.getDescription());
        } else {
            mSelfDescription.setVisibility(View.GONE);
            mSelfDescriptionHint.setVisibility(View.VISIBLE);
        }
        // The age is converted to its string form before display; the other plain fields are set
        // just as the model returns them.
        mAge.setText(mContactInfoModel.getAge() + "");
        mBirthday.setText(mContactInfoModel.getBirthday());
        // Zodiac, blood and astro values go through BaseContactUtil, with this activity as
        // context, to get the text shown instead of being displayed directly.
        mAnimal.setText(BaseContactUtil.getZodiac(this,mContactInfoModel.getZodiac()));
        mBlood.setText(BaseContactUtil.getBlood(this,mContactInfoModel.getBlood()));
        mConstellation.setText(BaseContactUtil.getAstro(this,mContactInfoModel.getAstro()));
        mCompany.setText(mContactInfoModel.getCompany());
        mSchool.setText(mContactInfoModel.getSchool());
        mLove.setText(mContactInfoModel.getHobby());
    }

}
