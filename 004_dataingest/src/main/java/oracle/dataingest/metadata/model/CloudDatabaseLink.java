/*
 * Holds an optional database link name: when it is null or empty, objects stay local, otherwise
 * appendDBLinkName turns EMP into EMP@ plus the link name.
 */
package oracle.dataingest.metadata.model;

public class CloudDatabaseLink {
  private final String linkname;

  public CloudDatabaseLink() {
    linkname = "";
  }

  public CloudDatabaseLink(String linkname) {
    this.linkname = linkname;
  }


  public String appendDBLinkName(String objectName) {
    String linkedObjectName = objectName;
    if (isLinkNameSet()) {
      linkedObjectName = objectName + "@" + linkname;
    }
    return linkedObjectName;
  }

  public String getName() {
    return linkname;
  }

  public boolean isLinkNameSet() {
    return linkname != null && linkname.length() > 0;
  }
  
}
