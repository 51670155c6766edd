/*
 * Receives storage permission outcomes for a VideoEraseActivity and acts on them. A grant under
 * request code 100 calls the activity's saveFile, and grants under other codes are ignored. A
 * denial under any code shows the storage-denied toast, using the activity as context.
 */
package com.ls2021.androidqushuiyin.activity.video;

import android.widget.Toast;

import com.ls2021.androidqushuiyin.R;
import com.zyq.easypermission.EasyPermissionResult;

import java.util.List;

class VideoEraseStoragePermissionResult extends EasyPermissionResult
{
   private final VideoEraseActivity owner;
   
   VideoEraseStoragePermissionResult(VideoEraseActivity activity)
   {
      super();
      owner = activity;
   }
   
   @Override
   public void onPermissionsAccess(int requestCode)
   {
      super.onPermissionsAccess(requestCode);
      if (requestCode == VideoEraseActivity.REQUEST_CODE_STORAGE)owner.saveFile();
   }
   
   @Override
   public void onPermissionsDismiss(int requestCode, List<String> permissions)
   {
      super.onPermissionsDismiss(requestCode, permissions);
      Toast.makeText(owner, owner.getString(R.string.permission_info_video_storage_denied), Toast.LENGTH_SHORT).show();
   }
}
