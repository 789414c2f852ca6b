// Stand-in for the DVR camera SDK's video playback type (com.evsalor SDK: not served); only held as a field.
package com.evsalor.pancam.core.feature;

public class ICatchPancamVideoPlayback {
}
