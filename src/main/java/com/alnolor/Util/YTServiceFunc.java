/*
 * Uploads files the app produces to remote storage and reports where each one landed. Log files
 * and call recordings go to OSS buckets through the Alibaba Cloud OSS SDK, with each call building
 * its own client from an STS credential URL supplied by ServerSettings. Recordings can instead be
 * posted as a hand-built multipart form to an HTTP endpoint. Object keys are built from company,
 * user id, file name and, for recordings, a month or day folder derived from the call time through
 * YTCommonFunc. Before uploading a recording to OSS, the code lists the user's existing objects to
 * enforce a total size cap.
 */
package com.alnolor.Util;

import com.alnolor.caller.ServerSettings;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.OSSObjectSummary;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.elvishew.xlog.XLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;

public class YTServiceFunc {
    /**
     * Returns false up front for an empty path or a missing file. Otherwise putObject uploads
     * synchronously over the network, so this must not run on the main thread.
     */
    public static boolean uploadLogFileToService(Context context,String szLogFilePath,String szName,String szCompany,String szUuid)
    {
        if(TextUtils.isEmpty(szLogFilePath))
        {
            return false;
        }
        File file = new File(szLogFilePath);
        if(!file.exists())
        {
            return false;
        }
        String szObject = "";
        // The provider fetches temporary STS credentials from this URL for the client built below.
        OSSCredentialProvider credentialProvider = new OSSAuthCredentialsProvider(ServerSettings.getLogStsUrl());
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
        conf.setSocketTimeout(15 * 1000); // socket超时15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数2次

        OSS oss = new OSSClient(context, ServerSettings.getOssEndpoint(), credentialProvider,conf);


        // Key layout is [name/]company/uuid/fileName, where the name segment appears only when it
        // is non-empty. For example, company "c1", uuid "u9", an empty name and a path ending
        // "/logs/a.log" give "c1/u9/a.log"; with name "n" the key becomes "n/c1/u9/a.log". A path
        // without '/' keeps the whole path as the file part.
        String szLogFileKeyTemp = szCompany + "/";
        szLogFileKeyTemp += szUuid;
        szLogFileKeyTemp += "/";
        szObject = szLogFileKeyTemp;
        if(!TextUtils.isEmpty(szName))
        {
            szObject = szName + "/" + szLogFileKeyTemp;
        }
        String requestLogKey = szObject + szLogFilePath.substring(szLogFilePath.lastIndexOf('/') + 1);
        XLog.i("uploadLogFileToService Upload File:" + requestLogKey);
        PutObjectRequest put = new PutObjectRequest("yunzhitel-log", requestLogKey, szLogFilePath);
        try
        {
            // ClientException, ServiceException and any other Throwable each end in false after
            // logging; true requires the put to complete.
            PutObjectResult putResult = oss.putObject(put);

            XLog.i("PutObject UploadSuccess");
            XLog.i("ETag" + putResult.getETag());
            XLog.i("RequestId" + putResult.getRequestId());
            return true;
        }
        catch (ClientException e)
        {
            XLog.e("updateLogFileToService","putObject ClientException:",e);
            return false;
            // 本地异常如网络异常等
        }
        catch (ServiceException e)
        {
            XLog.e("RequestId" + e.getRequestId());
            XLog.e("ErrorCode" + e.getErrorCode());
            XLog.e("HostId" + e.getHostId());
            XLog.e("RawMessage" + e.getRawMessage());
            // 服务异常
            XLog.e("updateLogFileToService + putObject ServiceException:",e);
            return false;
        }
        catch(Throwable e)
        {
            XLog.e("updateLogFileToService",e);
        }
        return false;
    }

    /**
     * Posts the recording as multipart/form-data with the text fields Company, Userid and
     * SubFolder followed by the file part. On HTTP 200 it returns the relative location
     * company/Record/uuid/yyyy-MM/fileName; otherwise, or on any error, it returns "".
     */
    public static String uploadRecorderFileToLocalService(Context context,String szRecorderPath,String szCallTime,String targetDirPath,String szCompany,String szUuid){
        String szUploadTargetUrl = "";
        try{

            FileInputStream fileInputStream = new FileInputStream(new File(szRecorderPath));

            String site = "http://192.168.3.38:8040/uploadRecord";
            URL url = new URL(site);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // 允许输入输出流
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);// 不允许使用缓存
            conn.setRequestMethod("POST");

            // Each part opens with "--" plus this boundary, and the body ends with "--" + boundary
            // + "--". The value must therefore match the Content-Type header and must not occur in
            // the field values or the file bytes.
            String BOUNDARY = "*****";
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data;" + "boundary=" + BOUNDARY);

            // Stays the literal text "null" when szCallTime is not in yyyy-MM-dd HH:mm:ss form,
            // and that text then becomes the folder name. A parsable time is reduced to its
            // yyyy-MM part.
            String szTimeZ = "null";
            try
            {
                Date dateTime = YTCommonFunc.stringToDate(szCallTime, "yyyy-MM-dd HH:mm:ss");
                szTimeZ = YTCommonFunc.dateToString(dateTime, "yyyy-MM");
            }
            catch(ParseException e)
            {

            }

            DataOutputStream ds = new DataOutputStream(conn.getOutputStream());

            // 传输公司文件夹
            ds.writeBytes("--" + BOUNDARY + "\r\n");
            ds.writeBytes("Content-Disposition: form-data; name=\"Company\""+ "\r\n");
            ds.writeBytes( "\r\n");
            // Company is written as UTF-8 bytes. Userid and SubFolder go through writeBytes, which
            // keeps only the low byte of each char, so those values must be ASCII to arrive
            // intact.
            ds.write((szCompany + "\r\n").getBytes("utf-8"));

            //传输userid
            ds.writeBytes("--" + BOUNDARY + "\r\n");
            ds.writeBytes("Content-Disposition: form-data; name=\"Userid\""+ "\r\n");
            ds.writeBytes("\r\n");
            ds.writeBytes(szUuid + "\r\n");

            //传输文件夹
            ds.writeBytes("--" + BOUNDARY + "\r\n");
            ds.writeBytes("Content-Disposition: form-data; name=\"SubFolder\""+ "\r\n");
            ds.writeBytes("\r\n");
            ds.writeBytes(szTimeZ + "\r\n");

            ds.writeBytes("--" +BOUNDARY + "\r\n");
            // The filename attribute carries the full local path, encoded as UTF-8.
            ds.write(("Content-Disposition: form-data; name=\"uploadRecordFile\";filename=\""
                    + szRecorderPath + "\"\r\n").getBytes("utf-8"));

            ds.writeBytes("\r\n");

            // 分块读取文件，每块最多1MB
            int bufferSize = Math.min(fileInputStream.available(), 1024 * 1024);
            byte[] buffer = new byte[bufferSize];
            int readSize = fileInputStream.read(buffer, 0, bufferSize);
            while (readSize > 0) {
                ds.write(buffer, 0, readSize);
                bufferSize = Math.min(fileInputStream.available(),
                        1024 * 1024);
                // 将文件数据读入到字节数组中
                readSize = fileInputStream.read(buffer, 0, bufferSize);
            }

            ds.writeBytes("\r\n");
            ds.writeBytes("--" + BOUNDARY + "--" + "\r\n");


            // 调用Http接口，返回结果
            int code = conn.getResponseCode();// 用这个取得的code为http请求的状态码

            String msg = conn.getResponseMessage();

            if (code == HttpURLConnection.HTTP_OK) {
                szUploadTargetUrl = szCompany + "/Record/" + szUuid + "/" + szTimeZ + "/";
                szUploadTargetUrl += YTCommonFunc.getFileName(szRecorderPath);
            }
            fileInputStream.close();
            ds.flush();
            ds.close();
            return szUploadTargetUrl;
        }catch (Exception e){
            XLog.e("uploadRecorderFileToLocalService",e);
            return szUploadTargetUrl;
        }
        catch(Throwable e)
        {
            return szUploadTargetUrl;
        }
    }

    /**
     * Stores a recording in OSS under company/uuid/yyyy-MM-dd/fileName, with '*' in the key
     * replaced by '_', and returns that key. It returns "" when the listing fails or the size cap
     * is reached, and null when the put fails.
     */
    public static String uploadRecorderFileToService(Context context,String szRecorderPath,String szCallTime,String targetDirPath,String szCompany,String szUuid)
    {
        OSSCredentialProvider credentialProvider = new OSSAuthCredentialsProvider(ServerSettings.getRecorderStsUrl());
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
        conf.setSocketTimeout(15 * 1000); // socket超时15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数2次

        OSS oss = new OSSClient(context, "oss-cn-shenzhen.aliyuncs.com", credentialProvider,conf);

        String szLogFileKeyTemp = szCompany + "/";
        szLogFileKeyTemp += szUuid;
        // Falls back to the literal "null" folder when szCallTime does not parse as yyyy-MM-dd
        // HH:mm:ss; otherwise it keeps the yyyy-MM-dd part.
        String szTimeZ = "null";
        try
        {
            Date dateTime = YTCommonFunc.stringToDate(szCallTime, "yyyy-MM-dd HH:mm:ss");
            szTimeZ = YTCommonFunc.dateToString(dateTime, "yyyy-MM-dd");
        }
        catch(ParseException e)
        {

        }

        String szTrimRecordFolder = szTimeZ;

        szRecorderPath.split("[.]");


        String szObject = szLogFileKeyTemp + "/";
        szObject += szTrimRecordFolder;
        szObject += "/";

        String requestKey = szObject;
        boolean bConnectOK = false;
        try
        {
            ListObjectsRequest listObjects = new ListObjectsRequest("yunzhitel-recorder");
            // Lists under the company/uuid prefix, which spans every date folder of this user.
            listObjects.setPrefix(szLogFileKeyTemp);

            ListObjectsResult res = oss.listObjects(listObjects);
            XLog.i("updateRecorderFileToService + listObjects Successed:" + szLogFileKeyTemp);
            File file = new File(szRecorderPath);
            // totalSize starts at the new file's length, so the cap check counts the size after
            // this upload; length is 0 for a missing file.
            long totalSize = file.length();
            requestKey = requestKey + file.getName();
            requestKey = requestKey.replace('*','_');
            // Adds every listed object's size, one page per listObjects call. For example, 1.9 GiB
            // already stored plus a 0.2 GiB recording reaches 2.1 GiB and trips the cap.
            while (true)
            {
                for (OSSObjectSummary objectSummary : res.getObjectSummaries())
                {
                        totalSize += objectSummary.getSize();
                }
                //一次只列出一页，其余的页从 nextMarker 接着列
                if (!res.isTruncated())
                {
                    break;
                }
                listObjects.setMarker(res.getNextMarker());
                res = oss.listObjects(listObjects);
            }

            //单用户录音文件总大小超过2G
            if(totalSize >= 0x80000000L)
            {
                // 0x80000000 is 2147483648 bytes (2 GiB). Reaching it broadcasts the
                // uploadaudiofailed action and returns "" without uploading.
                Intent intent = new Intent();
                intent.setAction("com.alnolor.caller.uploadaudiofailed");
                context.sendBroadcast(intent);
                return "";
            }
            bConnectOK = true;
        }
        catch (ClientException e)
        {
            bConnectOK = false;
            XLog.e("updateRecorderFileToService + listObjects ClientException:",e);
        }
        catch (ServiceException e)
        {
            bConnectOK = false;
            XLog.e("updateRecorderFileToService + listObjects ServiceException:",e);
        }
        XLog.i("updateRecorderFileToService + Upload File:" + requestKey + " bConnectOK:" + bConnectOK);
        // A ClientException or ServiceException from the listing leaves bConnectOK false, so no
        // upload is attempted and "" is returned.
        if(!bConnectOK)
        {
            return "";
        }
        // Uploads to the same bucket that was listed, under the key built above.
        PutObjectRequest put = new PutObjectRequest("yunzhitel-recorder", requestKey, szRecorderPath);
        try
        {

            PutObjectResult putResult = oss.putObject(put);

            XLog.i("PutObject UploadSuccess");
            XLog.i("ETag" + putResult.getETag());
            XLog.i("RequestId" + putResult.getRequestId());
            return requestKey;
        }
        catch (ClientException e)
        {
            XLog.e("updateRecorderFileToService putObject ClientException:",e);
            // A ClientException returns null here. A ServiceException or any other Throwable is
            // logged and also ends in null.
            return null;
            // 本地异常如网络异常等
        }
        catch (ServiceException e)
        {
            XLog.e("RequestId" + e.getRequestId());
            XLog.e("ErrorCode" + e.getErrorCode());
            XLog.e("HostId" + e.getHostId());
            XLog.e("RawMessage" + e.getRawMessage());
            // 服务异常
            XLog.e("updateRecorderFileToService putObject ServiceException:",e);
        }
        catch(Throwable e)
        {
            XLog.e("updateRecorderFileToService putObject",e);
        }
        return null;
    }

}
