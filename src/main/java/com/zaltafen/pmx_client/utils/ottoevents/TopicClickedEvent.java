/*
 * Carries one Topic reference in a public field set by the constructor.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.profile.Topic;

public class TopicClickedEvent {

    public Topic mTopic;

    public TopicClickedEvent(Topic topic) {
        mTopic = topic;
    }
}
