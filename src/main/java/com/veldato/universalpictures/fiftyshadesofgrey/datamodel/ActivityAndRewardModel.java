/*
 * Holds one activity and one reward together as a Serializable pair, reachable through public
 * fields or the two getters. Fields of ActivityEntity marked transient, such as its references and
 * metadata, are not carried when this pair is serialized.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.datamodel;

import java.io.Serializable;

public class ActivityAndRewardModel implements Serializable {
    private static final long serialVersionUID = 3683294020798991862L;
    public ActivityEntity activity;
    public RewardEntity reward;

    public ActivityAndRewardModel() {

    }

    public ActivityAndRewardModel(ActivityEntity activity, RewardEntity reward) {
        this.activity = activity;
        this.reward = reward;
    }

    public ActivityEntity getActivity() {
        return activity;
    }

    public RewardEntity getRewardEntity() {
        return reward;
    }
}
