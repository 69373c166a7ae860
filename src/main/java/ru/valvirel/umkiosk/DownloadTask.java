package ru.valvirel.umkiosk;

import ru.valvirel.umkiosk.model.Issue;

// An issue download the kiosk queued in app.downloads.tasks; key is localPath + "/" + storage folder number.
public class DownloadTask {
	public final Issue issue;
	public final int vendorIndex;
	public final int issueIndex;
	public final String key;
	// 0 running, -1 cancelled
	public volatile int state = 0;
	// 1..81 while fetching, 81..101 while unpacking
	public volatile int progress = 1;

	public DownloadTask( Issue issue , int vendorIndex , int issueIndex , String key ) {
		this.issue = issue;
		this.vendorIndex = vendorIndex;
		this.issueIndex = issueIndex;
		this.key = key;
	}
}
