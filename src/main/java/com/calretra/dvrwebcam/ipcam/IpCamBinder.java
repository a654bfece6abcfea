/*
 * Keeps per-camera associations in three HashMaps keyed by IpCam: the running provider, the
 * display tile info and the segment uploader. Each kind has set, get and remove. A get returns
 * null when nothing is stored, and removing an absent key does nothing. Reading display info also
 * refreshes it, clearing the recorder text and copying the recording flag from the camera's
 * provider. The maps use no locking, and lookups depend on IpCam's equals and hashCode.
 */
package com.calretra.dvrwebcam.ipcam;

import com.calretra.dvrwebcam.adapter.CamDisplayInfo;
import com.calretra.dvrwebcam.data.IpCam;
import com.calretra.dvrwebcam.uploader.AbsSegmentUploader;

import java.util.HashMap;
import java.util.Map;

public class IpCamBinder
{
    
    private Map<IpCam, AbsProvider> mProviderMap = new HashMap<IpCam, AbsProvider>();
    private Map<IpCam, CamDisplayInfo> mDisplayInfoMap = new HashMap<IpCam, CamDisplayInfo>();
    private Map<IpCam, AbsSegmentUploader> mSegmentUploaderMap = new HashMap<IpCam, AbsSegmentUploader>();

    public void setProviderForIpCam(IpCam ipCam, AbsProvider provider)
    {
        // Replaces any provider already stored for this camera.
        mProviderMap.put(ipCam, provider);
    }

    public AbsProvider getProviderForIpCam(IpCam ipCam)
    {
        if (mProviderMap.containsKey(ipCam))
        {
            return mProviderMap.get(ipCam);
        }
        else
        {
            return null;
        }
    }

    public void removeProviderForIpCam(IpCam ipCam)
    {
        if (mProviderMap.containsKey(ipCam))
        {
            mProviderMap.remove(ipCam);
        }
    }

    
    public void setSegmentUploaderForIpCam(IpCam ipCam, AbsSegmentUploader segmentUploader)
    {
        // Replaces any uploader already stored for this camera.
        mSegmentUploaderMap.put(ipCam, segmentUploader);
    }

    public AbsSegmentUploader getSegmentUploaderForIpCam(IpCam ipCam)
    {
        if (mSegmentUploaderMap.containsKey(ipCam))
        {
            return mSegmentUploaderMap.get(ipCam);
        }
        else
        {
            return null;
        }
    }

    public void removeSegmentUploaderForIpCam(IpCam ipCam)
    {
        if (mSegmentUploaderMap.containsKey(ipCam))
        {
            mSegmentUploaderMap.remove(ipCam);
        }
    }


    public void setDisplayInfoForIpCam(IpCam ipCam, CamDisplayInfo displayInfo)
    {
        mDisplayInfoMap.put(ipCam, displayInfo);
    }

    public CamDisplayInfo getDisplayInfoForIpCam(IpCam ipCam)
    {
        if (mDisplayInfoMap.containsKey(ipCam))
        {
            CamDisplayInfo displayInfo = mDisplayInfoMap.get(ipCam);
            // Every lookup has side effects: the recorder text is reset to empty and, when a
            // provider is registered, mRecording is refreshed from it. Without a provider, the old
            // flag is kept.
            displayInfo.mRecorderText = "";
            
            if (mProviderMap.containsKey(ipCam))
            {
                AbsProvider provider = mProviderMap.get(ipCam);
                displayInfo.mRecording = provider.isRecording();
            }

            return displayInfo;
        }
        else
        {
            return null;
        }
    }
    
    public void removeDisplayInfoForIpCam(IpCam ipCam)
    {
        if (mDisplayInfoMap.containsKey(ipCam))
        {
            mDisplayInfoMap.remove(ipCam);
        }
    }
}
