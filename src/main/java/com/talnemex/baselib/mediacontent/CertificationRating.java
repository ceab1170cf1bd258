/*
 * Describes a certification rating by tag, system and id, with a flag for inappropriate content.
 */
package com.talnemex.baselib.mediacontent;

public interface CertificationRating {

    String getTag();

    String getSystem();

    String getId();

    boolean isInappropriate();
}
