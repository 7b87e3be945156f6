/*
 * Pulls one section out of a raw response string by its opening tag and parses it with LGXmlParser
 * into an LGNodePacket. The navigation and envelope entry points also pass a packet to
 * checkParseResult. From version 2.0 on, when that packet reports failure, checkParseResult closes
 * the progress dialog and shows a toast for code 500. parseEventXml and parseCommandXml only
 * extract and parse. parseNavigationXml is the only method here that can return null.
 */
package com.lge.tv.nfcapps.Utils;

import Util.PopupUtil;

import android.util.Log;

import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.Base.LGNodePacket;

public class ResponseXmlParser {

    public static final String OPENTAG_ENVELOPE = "<envelope>";
    public static final String OPENTAG_NAVIGATION = "<navigation>";
    public static final String OPENTAG_COMMAND = "<command>";
    public static final String OPENTAG_EVENT = "<event>";

    private static LGNodePacket parseXml(String _result, String tagOpen){
        LGNodePacket node = null;

        if(_result==null){
            node = new LGNodePacket();
        } else {
            // split removes every occurrence of the tag, so element 1 is the text after the first
            // occurrence, up to a second one if there is one. For
            // "<x><navigation><a>1</a></navigation>" the pieces are "<x>" and
            // "<a>1</a></navigation>". The tag is then put back in front, giving
            // "<navigation><a>1</a></navigation>".
            String[] kXmlStrArr = _result.split(tagOpen);
            // Fewer than two pieces means the tag is missing or is the very last text in the
            // string, since split drops trailing empty strings.
            if(kXmlStrArr.length < 2) {
                node = new LGNodePacket();
            } else {
                StringBuilder openTag = new StringBuilder();
                openTag.append(tagOpen);
                openTag.append(kXmlStrArr[1]);
                String kXmlStr = openTag.toString();

                node = new LGXmlParser().parse(kXmlStr);
            }
        }

        return node;
    }

    public static boolean checkParseResult(LGNodePacket node) {

        // Below version 2.0 every packet counts as success. From 2.0 on, node must not be null.
        if( BasePie.majorVersion >= 2.0f && !node.isSucceed() )  {

            if(BasePie.curActivity != null) {

                String errorMessage = "";

                int errorCode = 999;

                try  {

                    // A missing or non-numeric error code keeps 999, which takes the default
                    // branch.
                    errorCode = Integer.parseInt(node.getROAPError());

                } catch (Exception e) {

                    Log.e("lg", "Integer.parseInt is error: "+e.getMessage());

                }

                switch (errorCode) {

                    case 400:
                        errorMessage = "It will be served later.("+node.getROAPError()+"_"+node.getROAPErrorDetail()+")";
                        break;

                    case 404:
                        errorMessage = "It will be served later.("+node.getROAPError()+"_"+node.getROAPErrorDetail()+")";
                        break;

                    case 406:
                        errorMessage = "It will be served later.("+node.getROAPError()+"_"+node.getROAPErrorDetail()+")";
                        break;

                    case 409:
                        break;

                    case 500:
                        errorMessage = "Failing of command to run("+node.getROAPError()+"_"+node.getROAPErrorDetail()+")";
                        // Of all the branches, only this one displays its message; 409 leaves the
                        // message empty.
                        PopupUtil.showToast(BasePie.curActivity, errorMessage);
                        break;

                    default:
                        errorMessage = "Failing of command to run("+node.getROAPError()+"_"+node.getROAPErrorDetail()+")";
                        break;
                }

                // The dialog is closed for every failure code, but only when a current activity is
                // set. False is returned either way.
                PopupUtil.closeProgressDialog();

            }

            return false;
        }


        return true;
    }

    public static LGNodePacket parseNavigationXml(String _result){

        LGNodePacket node = parseXml(_result, OPENTAG_NAVIGATION);

        boolean isNotNavigationTag = false;

        // parseXml returns an empty packet when the section is missing, so a missing or empty name
        // means the navigation section is absent or could not be parsed.
        if(node==null){
           isNotNavigationTag = true;
        }  else if(node != null && node.getName() == null){
            isNotNavigationTag = true;
        }  else if(node != null && node.getName() != null && node.getName().length() < 1){
            isNotNavigationTag = true;
        }

        if(isNotNavigationTag){
           // The response is parsed again from its envelope section only to report the error, and
           // that packet is then discarded.
           ResponseXmlParser.checkParseResult(parseXml(_result, OPENTAG_ENVELOPE));
           node = null;
        }

        return node;
    }

    public static LGNodePacket parseEnvelopeXml(String _result){

        LGNodePacket node = parseXml(_result, OPENTAG_ENVELOPE);

        // The check's result is not passed on; callers get the packet whether or not it reports
        // success.
        ResponseXmlParser.checkParseResult(node);

        return node;
    }

    public static LGNodePacket parseEventXml(String _result){
        return parseXml(_result, OPENTAG_EVENT);
    }

    public static LGNodePacket parseCommandXml(String _result){
        return parseXml(_result, OPENTAG_COMMAND);
    }


}
