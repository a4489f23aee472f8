/* Stand-in for the RoundedProgressBar library's text formatter; see RoundedProgressBar. */
package com.mackhartley.roundedprogressbar;

public interface ProgressTextFormatter {
    String getProgressText(float progressValue);

    String getMinWidthString();
}
