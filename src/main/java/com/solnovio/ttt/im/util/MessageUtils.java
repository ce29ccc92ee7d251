/*
 * Converts chat messages between Message objects and an XML string, and builds display text for
 * chat lists. parserMessage walks a pull parser over the whole string. It creates the Message at
 * the msg tag, then hands the parser to a body-specific helper for each child tag. The helper
 * reads that tag's attributes and returns at the matching end tag, so the outer loop resumes from
 * there. toXml writes the same tag and attribute names back, with a flag that drops device-local
 * fields. getMessageSummary parses a ChatModel's raw body on demand into a one-line preview; the
 * date helpers give relative or clock-style labels, and the URL helpers pull an entity type and
 * numeric id from a link.
 */
package com.solnovio.ttt.im.util;

import android.text.TextUtils;
import android.util.Xml;

import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.message.Message;
import com.solnovio.ttt.im.model.message.msgbody.ClassRequestMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.ELinkMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.FLinkMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.ImageMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.LinkMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.MsgBody;
import com.solnovio.ttt.im.model.message.msgbody.MsgBodySystemNotification;
import com.solnovio.ttt.im.model.message.msgbody.RequestHelloMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.RequestIntroMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.RequestMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.RequestPlanApplyMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.RequestReferMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.RequestShareMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.TextMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.VoiceMsgBody;
import com.solnovio.ttt.model.Const;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * All methods are static and the class has no fields, so nothing is shared between calls except
 * the parser or serializer each call creates for itself.
 */
public class MessageUtils {

	/**
	 * Returns the Message built from the msg element, or null when no msg tag is reached. A
	 * failure after msg is seen keeps whatever was filled in so far, because the exception is only
	 * printed. A body tag that appears before msg dereferences the still-null message, which lands
	 * in the same catch and also yields null.
	 */
	public static Message parserMessage(String msgStr){
		
		Message message = null;
		XmlPullParser parser = Xml.newPullParser();

		try{
			// A null input string throws here and is caught below, so it produces a null result
			// rather than an exception.
			parser.setInput(new ByteArrayInputStream(msgStr.getBytes()), "UTF-8");
			
			int eventType = parser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
				
				case XmlPullParser.START_DOCUMENT:
					
					break;
					
				case XmlPullParser.START_TAG:
					
					// Each tag is matched by name. For request, link and notification tags, the
					// contentType already read from msg picks the body class; a tag or contentType
					// with no match leaves the body unset.
					if(parser.getName().equals("msg")){
						 
						 message = new Message();
						 message.to = parser.getAttributeValue(null, "to");
						 message.creator = parser.getAttributeValue(null, "creator");
						 message.uuid = parser.getAttributeValue(null, "uuid");
						 message.contentType = parser.getAttributeValue(null, "contentType");
						 String notification = parser.getAttributeValue(null, "_notification");
						message._notification = notification;
						 
						 // Only a non-null contentType is examined. For "text" the body is msg's
						 // own character data: one next() moves to that TEXT event and getText
						 // reads it. An empty msg element moves straight to END_TAG, whose getText
						 // is null. The next() at the bottom of the loop then steps past the event
						 // read here.
						 if(message.contentType != null && message.contentType.length() >= 0){
							 
							 if("text".equals(message.contentType)){
								 
							eventType = parser.next();
							TextMsgBody textMsgBody = new TextMsgBody();
							textMsgBody.content = parser.getText();
							message.setMsgBody(textMsgBody);
							 }
						 }
						 
					}
					else if(parser.getName().equals("voicemsg")){
						
						// Each helper starts on the current START_TAG, reads its attributes and
						// returns while the parser sits on the matching END_TAG, so the next() at
						// the bottom of this loop continues after the child element.
						VoiceMsgBody voiceMsgBody = new VoiceMsgBody();
						parseVoiceMsgBody(voiceMsgBody, parser);
						message.setMsgBody(voiceMsgBody);
					}
					else if(parser.getName().equals("img")){
						
						ImageMsgBody imageMsgBody = new ImageMsgBody();
						parseImageMsgBody(imageMsgBody, parser);
						message.setMsgBody(imageMsgBody);
					}
					else if(parser.getName().equals("request")){
						
						// Intro, hello and planApply get only the basic request attributes. Refer
						// and share go through parseClassEntityMsgBody, which also reads thumb,
						// subtitle, subdesc and url; for that call to compile, their body classes
						// must be ClassRequestMsgBody types.
						if("request/intro".equals(message.contentType)){
							
							RequestIntroMsgBody body = new RequestIntroMsgBody();
							parseRequestMsgBody(body, parser);
							message.setMsgBody(body);
							
						}
						else if("request/hello".equals(message.contentType)){
							
							RequestHelloMsgBody body = new RequestHelloMsgBody();
							parseRequestMsgBody(body, parser);
							message.setMsgBody(body);
							
						}
						else if("request/planApply".equals(message.contentType)){
							
							RequestPlanApplyMsgBody body = new RequestPlanApplyMsgBody();
							parseRequestMsgBody(body, parser);
							message.setMsgBody(body);
							
						}
						else if("request/refer".equals(message.contentType)){
							
							RequestReferMsgBody body = new RequestReferMsgBody();
							parseClassEntityMsgBody(body, parser);
							message.setMsgBody(body);
							
						}
						else if("request/share".equals(message.contentType)){
							
							RequestShareMsgBody body = new RequestShareMsgBody();
							parseClassEntityMsgBody(body, parser);
							message.setMsgBody(body);
							
						}
					}
					else if(parser.getName().equals("link")){
						
						// One link tag feeds three body classes. contentType decides which one,
						// and each helper reads a wider set of attributes than plain link.
						if("elink".equals(message.contentType)){
							
							ELinkMsgBody body = new ELinkMsgBody();
							parseElinkMsgBody(body, parser);
							message.setMsgBody(body);
						}
						else if("link".equals(message.contentType)){
							
							LinkMsgBody body = new LinkMsgBody();
							parseLinkMsgBody(body, parser);
							message.setMsgBody(body);
						}
						else if("flink".equals(message.contentType)){
							
							FLinkMsgBody body = new FLinkMsgBody();
							parseFlinkMsgBody(body, parser);
							message.setMsgBody(body);
						}
					}
					else if(parser.getName().equals("notification")){
						
						if("notification/system".equals(message.contentType)){
							
							MsgBodySystemNotification body = new MsgBodySystemNotification();
							parseSystemNotificationMsgBody(body, parser);
							message.setMsgBody(body);
						}
					}
					
					break;
					
				case XmlPullParser.END_TAG:
					
					// Closing msg stops nothing; the loop runs to END_DOCUMENT. A second msg
					// element in the same string would therefore replace the message built so far
					// with a new one.
					if(parser.getName().equals("msg")){
						
					}
					break;
					
				case XmlPullParser.END_DOCUMENT:
					break;
					
				default:
					break;
					
				}
				
				eventType = parser.next();
			}
			
		}
		catch(Exception e){
			
			// Any exception, including a NullPointerException from a body tag with no msg before
			// it, only prints a stack trace, and whatever message holds at that point is returned.
			e.printStackTrace();
		}
		
		return message;
		
	}
	
	/**
	 * Reads title, desc, thumb and url from the link tag. Attributes that are absent come back as
	 * null and overwrite the body fields with null. The walk stops at </link> or at the end of the
	 * input.
	 */
	private static void parseLinkMsgBody(LinkMsgBody body, XmlPullParser parser){
		try{
			// title
			// thumb
			// desc
			// url
			
			int eventType = parser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
				
				case XmlPullParser.START_DOCUMENT:
					
					break;
					
				case XmlPullParser.START_TAG:
					
					if(parser.getName().equals("link")){
						
						body.title = parser.getAttributeValue(null, "title");
						body.desc = parser.getAttributeValue(null, "desc");
						body.thumb = parser.getAttributeValue(null, "thumb");
						body.url = parser.getAttributeValue(null, "url");
					}
					
					break;
					
				case XmlPullParser.END_TAG:
					
					if(parser.getName().equals("link")){
						return;
					}
					break;
					
				case XmlPullParser.END_DOCUMENT:
					break;
					
				default:
					break;
					
				}
				
				eventType = parser.next();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same walk as parseLinkMsgBody, with subtitle and subdesc also copied from the link tag.
	 */
	private static void parseElinkMsgBody(ELinkMsgBody body, XmlPullParser parser){
		try{
			// title
			// thumb
			// desc
			// url
			//*subtitle
			//*subdesc
			
			int eventType = parser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
				
				case XmlPullParser.START_DOCUMENT:
					
					break;
					
				case XmlPullParser.START_TAG:
					
					if(parser.getName().equals("link")){
						
						body.title = parser.getAttributeValue(null, "title");
						body.desc = parser.getAttributeValue(null, "desc");
						body.thumb = parser.getAttributeValue(null, "thumb");
						body.url = parser.getAttributeValue(null, "url");
						body.subtitle = parser.getAttributeValue(null, "subtitle");
						body.subdesc = parser.getAttributeValue(null, "subdesc");
					}
					
					break;
					
				case XmlPullParser.END_TAG:
					
					if(parser.getName().equals("link")){
						return;
					}
					break;
					
				case XmlPullParser.END_DOCUMENT:
					break;
					
				default:
					break;
					
				}
				
				eventType = parser.next();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Like parseElinkMsgBody, plus raised and amount as base-10 longs and suburl. A missing or
	 * empty number leaves that field as it was. A non-numeric one such as "12.5" throws
	 * NumberFormatException; the catch prints it and the fields after it are never read, leaving
	 * the parser on the link start tag.
	 */
	private static void parseFlinkMsgBody(FLinkMsgBody body, XmlPullParser parser){
		try{
			// title
			// thumb
			// desc
			// url
			//*subtitle
			//*subdesc
			
			//* raised
			//* amount
			//* suburl

			int eventType = parser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
				
				case XmlPullParser.START_DOCUMENT:
					
					break;
					
				case XmlPullParser.START_TAG:
					
					if(parser.getName().equals("link")){
						
						body.title = parser.getAttributeValue(null, "title");
						body.desc = parser.getAttributeValue(null, "desc");
						body.thumb = parser.getAttributeValue(null, "thumb");
						body.url = parser.getAttributeValue(null, "url");
						body.subtitle = parser.getAttributeValue(null, "subtitle");
						body.subdesc = parser.getAttributeValue(null, "subdesc");
						String _raised = parser.getAttributeValue(null, "raised");
						if(_raised != null && _raised.length() > 0){
							body.raised = Long.parseLong(_raised);
						}
						String _amount = parser.getAttributeValue(null, "amount");
						if(_amount != null && _amount.length() > 0){
							body.amount = Long.parseLong(_amount);
						}
						body.suburl = parser.getAttributeValue(null, "suburl");
						
					}
					
					break;
					
				case XmlPullParser.END_TAG:
					
					if(parser.getName().equals("link")){
						return;
					}
					break;
					
				case XmlPullParser.END_DOCUMENT:
					break;
					
				default:
					break;
					
				}
				
				eventType = parser.next();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills ClassRequestMsgBody types from the request tag: the same five fields as
	 * parseRequestMsgBody, plus thumb, subtitle, subdesc and url.
	 */
	private static void parseClassEntityMsgBody(ClassRequestMsgBody body, XmlPullParser parser){
		
		try{
			// title
			// desc
			// reqId		// (long)
			// actTitle
			// result
			// thumb
			// subdesc
			// subtitle
			// url
			
			int eventType = parser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
				
				case XmlPullParser.START_DOCUMENT:
					
					break;
					
				case XmlPullParser.START_TAG:
					
					if(parser.getName().equals("request")){
						
						body.title = parser.getAttributeValue(null, "title");
						body.desc = parser.getAttributeValue(null, "desc");
						body.thumb = parser.getAttributeValue(null, "thumb");
						body.subtitle = parser.getAttributeValue(null, "subtitle");
						body.subdesc = parser.getAttributeValue(null, "subdesc");
						body.url = parser.getAttributeValue(null, "url");
						String _reqId = parser.getAttributeValue(null, "reqId");
						// reqId is parsed only when it is non-empty and all digits, so "-5" keeps
						// the prior value. A digit string too long for a long, such as twenty
						// nines, still throws in parseLong, and the catch then skips actTitle and
						// result.
						if(!TextUtils.isEmpty(_reqId) && TextUtils.isDigitsOnly(_reqId)){
							body.reqId = Long.parseLong(_reqId, 10);
						}
						body.actTitle = parser.getAttributeValue(null, "actTitle");
						body.result = parser.getAttributeValue(null, "result");
						
					}
					
					break;
					
				case XmlPullParser.END_TAG:
					
					if(parser.getName().equals("request")){
						return;
					}
					break;
					
				case XmlPullParser.END_DOCUMENT:
					break;
					
				default:
					break;
					
				}
				
				eventType = parser.next();
			}
		
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Reads title, desc, reqId, actTitle and result from the request tag and returns at
	 * </request>. It is used for the request content types that carry no thumbnail, subtitle or
	 * url.
	 */
	private static void parseRequestMsgBody(RequestMsgBody body, XmlPullParser parser){
		
		try{
			// title
			// desc
			// reqId		// (long)
			// actTitle
			// result
			
			int eventType = parser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
				
				case XmlPullParser.START_DOCUMENT:
					
					break;
					
				case XmlPullParser.START_TAG:
					
					if(parser.getName().equals("request")){
						
						body.title = parser.getAttributeValue(null, "title");
						body.desc = parser.getAttributeValue(null, "desc");
						String _reqId = parser.getAttributeValue(null, "reqId");
						if(!TextUtils.isEmpty(_reqId) && TextUtils.isDigitsOnly(_reqId)){
							body.reqId = Long.parseLong(_reqId, 10);
						}
						body.actTitle = parser.getAttributeValue(null, "actTitle");
						body.result = parser.getAttributeValue(null, "result");
						
					}
					
					break;
					
				case XmlPullParser.END_TAG:
					
					if(parser.getName().equals("request")){
						
						return;
					}
					break;
					
				case XmlPullParser.END_DOCUMENT:
					break;
					
				default:
					break;
					
				}
				
				eventType = parser.next();
			}
		
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		
	}
	
	
	/**
	 * Reads url, duration, localPath and hasListen from the voicemsg tag, returning at
	 * </voicemsg>.
	 */
	private static void parseVoiceMsgBody(VoiceMsgBody body, XmlPullParser parser){
	
		// url
		// duration
		// localPath
		// hasListen
		
		try{
			
			int eventType = parser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
				
				case XmlPullParser.START_DOCUMENT:
					
					break;
					
				case XmlPullParser.START_TAG:
					
					if(parser.getName().equals("voicemsg")){
						
						body.url = parser.getAttributeValue(null, "url");
						// A missing or empty duration keeps the default. A bad value throws, and
						// the catch then skips localPath and hasListen.
						String _duration = parser.getAttributeValue(null, "duration");
						if(!TextUtils.isEmpty(_duration)){
							body.duration = Float.parseFloat(_duration);
						}
						body.localPath = parser.getAttributeValue(null, "localPath");
						String hasListen = parser.getAttributeValue(null, "hasListen");
						// A missing hasListen gives false. Otherwise Boolean.parseBoolean gives
						// true only for "true" in any letter case, so "yes" or "1" become false.
						body.hasListen = hasListen == null ? false : Boolean.parseBoolean(hasListen);
					}
					
					break;
					
				case XmlPullParser.END_TAG:
					
					if(parser.getName().equals("voicemsg")){
						return;
					}
					break;
					
				case XmlPullParser.END_DOCUMENT:
					break;
					
				default:
					break;
					
				}
				
				eventType = parser.next();
			}
			
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Reads url, imgLocalPath, size and base64 from the img tag, returning at </img>.
	 */
	private static void parseImageMsgBody(ImageMsgBody body, XmlPullParser parser){
		
		
		
		try{
			
			int eventType = parser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
				
				case XmlPullParser.START_DOCUMENT:
					
					break;
					
				case XmlPullParser.START_TAG:
					
					if(parser.getName().equals("img")){
					
						body.url = parser.getAttributeValue(null, "url");
						body.imgLocalPath = parser.getAttributeValue(null, "imgLocalPath");
						
						String _size = parser.getAttributeValue(null, "size");
						
						if(_size != null && _size.length() > 0){
							
							// size is written as "{width,height}"
							String value = _size.substring(1, _size.length() - 1);
							// For "{640,480}" the braces are cut, leaving "640,480", which splits
							// into two parts: width 640 and height 480. Any other part count, such
							// as "{640}", leaves both dimensions unchanged.
							String[] temp = value.split(",");
							
							if(temp.length == 2){
								
								// This inner try keeps a bad number from skipping base64; if only
								// the height fails, the width is already set. A one-character size
								// makes substring throw before this point, and the outer catch
								// then leaves base64 unread.
								try{
									
									body.width = Integer.parseInt(temp[0].trim(), 10);
									body.height = Integer.parseInt(temp[1].trim(), 10);
								}catch(Exception e){
									e.printStackTrace();
								}
							}
							
						}
						
						body.base64 = parser.getAttributeValue(null, "base64");
					}
					
					break;
					
				case XmlPullParser.END_TAG:
					
					if(parser.getName().equals("img")){
						return;
					}
					break;
					
				case XmlPullParser.END_DOCUMENT:
					break;
					
				default:
					break;
					
				}
				
				eventType = parser.next();
			}
			
		}
		catch (Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Copies the notification attribute of the notification tag into the body and returns at
	 * </notification>.
	 */
	private static void parseSystemNotificationMsgBody(MsgBodySystemNotification body, XmlPullParser parser){
		
		try{
			
			int eventType = parser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
				
				case XmlPullParser.START_DOCUMENT:
					
					break;
					
				case XmlPullParser.START_TAG:
					
					if(parser.getName().equals("notification")){
					
						body.notification = parser.getAttributeValue(null, "notification");
						
					}
					
					break;
					
				case XmlPullParser.END_TAG:
					
					if(parser.getName().equals("notification")){
						return;
					}
					break;
					
				case XmlPullParser.END_DOCUMENT:
					break;
					
				default:
					break;
					
				}
				
				eventType = parser.next();
			}
			
		}
		catch (Exception e){
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Serializes for storage, keeping the device-local attributes that the send form leaves out.
	 */
	public static String toXml(Message message){
		
		return toXml(message, false);
	}
	
	/**
	 * Returns the text "null", not a null reference, for a null message. When isforSend is true,
	 * _notification, the voice localPath and hasListen, and the image imgLocalPath are left out.
	 * All other attributes are written the same way in both modes.
	 */
	public static String toXml(Message message, boolean isforSend){
		
		if(message == null){
			
			return "null";
		}
		
		String result = "";
		StringWriter writer = null;
		try {
			
			XmlSerializer serializer =  new MyXmlSerializer();
			writer = new StringWriter();
			serializer.setOutput(writer);
			
			// msg
			serializer.startTag("", "msg");
			serializer.attribute(null, "to", message.to);
			serializer.attribute(null, "creator", message.creator);
			serializer.attribute(null, "uuid", message.uuid);
			
			if(!isforSend && message._notification != null){
				
				serializer.attribute(null, "_notification", message._notification);
			}
			
			// contentType is written only when there is a body. The branches below are tested in
			// order and the first match wins; a body type none of them matches gets the
			// contentType attribute but no child element.
			if(message.getMsgBody() != null){
				
				serializer.attribute(null, "contentType", message.getMsgBody().getContentType());
				
			
				MsgBody msgBody = message.getMsgBody();
				
				if(msgBody instanceof TextMsgBody){
					
					// Text goes directly inside msg rather than in a child tag. This matches
					// parserMessage, which reads the text event right after the msg start tag.
					serializer.text(((TextMsgBody)message.getMsgBody()).content);
					
				}
				else if(msgBody instanceof VoiceMsgBody){
					
					VoiceMsgBody voiceMsgBody = (VoiceMsgBody)msgBody;
					
					// voicemsg
					serializer.startTag(null, "voicemsg");
					
					if(!TextUtils.isEmpty(voiceMsgBody.url)){
						serializer.attribute(null, "url", voiceMsgBody.url);
					}
					if(!isforSend && !TextUtils.isEmpty(voiceMsgBody.localPath)){
						serializer.attribute(null, "localPath", voiceMsgBody.localPath);
					}
					// A zero or negative duration is omitted, so on parsing the body keeps its
					// default duration.
					if(voiceMsgBody.duration > 0){
						serializer.attribute(null, "duration", String.valueOf(voiceMsgBody.duration));
					}
					if(!isforSend && voiceMsgBody.hasListen != null){
						serializer.attribute(null, "hasListen", String.valueOf(voiceMsgBody.hasListen));
					}
					
					serializer.endTag(null, "voicemsg");
				}
				else if(msgBody instanceof ImageMsgBody){
					
					ImageMsgBody imageMsgBody = (ImageMsgBody)msgBody;
					
					// img
					serializer.startTag(null, "img");
					if(!isforSend && !TextUtils.isEmpty(imageMsgBody.imgLocalPath)){
						serializer.attribute(null, "imgLocalPath", imageMsgBody.imgLocalPath);
					}
					if(!TextUtils.isEmpty(imageMsgBody.url)){
						serializer.attribute(null, "url", imageMsgBody.url);
					}
					if(!TextUtils.isEmpty(imageMsgBody.base64)){
						serializer.attribute(null, "base64", imageMsgBody.base64);
					}
					if(imageMsgBody.width > 0 && imageMsgBody.height > 0){
						// Written as "{width,height}", for example "{640,480}", the form
						// parseImageMsgBody strips and splits. It is written only when both sides
						// are positive.
						serializer.attribute(null, "size", "{" + imageMsgBody.width + "," + imageMsgBody.height + "}");
					}
					
					serializer.endTag(null, "img");
				}
				else if(msgBody instanceof RequestMsgBody && !(msgBody instanceof ClassRequestMsgBody)){
					
					RequestMsgBody requestMsgBody = (RequestMsgBody)msgBody;
					
					serializer.startTag(null, "request");
					if(!TextUtils.isEmpty(requestMsgBody.title)){
						serializer.attribute(null, "title", requestMsgBody.title);
					}
					if(!TextUtils.isEmpty(requestMsgBody.desc)){
						serializer.attribute(null, "desc", requestMsgBody.desc);
					}
					// Only a positive reqId is written; zero or less is treated as absent and
					// omitted.
					if(requestMsgBody.reqId > 0){
						serializer.attribute(null, "reqId", String.valueOf(requestMsgBody.reqId));
					}
					if(!TextUtils.isEmpty(requestMsgBody.actTitle)){
						serializer.attribute(null, "actTitle", requestMsgBody.actTitle);
					}
					if(!TextUtils.isEmpty(requestMsgBody.result)){
						serializer.attribute(null, "result", requestMsgBody.result);
					}
					
					serializer.endTag(null, "request");
				}
				else if(msgBody instanceof ClassRequestMsgBody){
					
					ClassRequestMsgBody requestMsgBody = (ClassRequestMsgBody)msgBody;
					
					serializer.startTag(null, "request");
					if(!TextUtils.isEmpty(requestMsgBody.title)){
						serializer.attribute(null, "title", requestMsgBody.title);
					}
					if(!TextUtils.isEmpty(requestMsgBody.desc)){
						serializer.attribute(null, "desc", requestMsgBody.desc);
					}
					if(!TextUtils.isEmpty(requestMsgBody.thumb)){
						serializer.attribute(null, "thumb", requestMsgBody.thumb);
					}
					if(!TextUtils.isEmpty(requestMsgBody.subtitle)){
						serializer.attribute(null, "subtitle", requestMsgBody.subtitle);
					}
					if(!TextUtils.isEmpty(requestMsgBody.subdesc)){
						serializer.attribute(null, "subdesc", requestMsgBody.subdesc);
					}
					if(!TextUtils.isEmpty(requestMsgBody.url)){
						serializer.attribute(null, "url", requestMsgBody.url);
					}
					if(requestMsgBody.reqId > 0){
						serializer.attribute(null, "reqId", String.valueOf(requestMsgBody.reqId));
					}
					if(!TextUtils.isEmpty(requestMsgBody.actTitle)){
						serializer.attribute(null, "actTitle", requestMsgBody.actTitle);
					}
					if(!TextUtils.isEmpty(requestMsgBody.result)){
						serializer.attribute(null, "result", requestMsgBody.result);
					}
					
					
					serializer.endTag(null, "request");
				}
				else if(msgBody instanceof ELinkMsgBody){
					
					ELinkMsgBody eLinkMsgBody = (ELinkMsgBody)msgBody;
					
					serializer.startTag(null, "link");
					if(!TextUtils.isEmpty(eLinkMsgBody.title)){
						serializer.attribute(null, "title", eLinkMsgBody.title);
					}
					if(!TextUtils.isEmpty(eLinkMsgBody.desc)){
						serializer.attribute(null, "desc", eLinkMsgBody.desc);
					}
					if(!TextUtils.isEmpty(eLinkMsgBody.thumb)){
						serializer.attribute(null, "thumb", eLinkMsgBody.thumb);
					}
					if(!TextUtils.isEmpty(eLinkMsgBody.subtitle)){
						serializer.attribute(null, "subtitle", eLinkMsgBody.subtitle);
					}
					if(!TextUtils.isEmpty(eLinkMsgBody.subdesc)){
						serializer.attribute(null, "subdesc", eLinkMsgBody.subdesc);
					}
					if(!TextUtils.isEmpty(eLinkMsgBody.url)){
						serializer.attribute(null, "url", eLinkMsgBody.url);
					}
					
					serializer.endTag(null, "link");
				}
				else if(msgBody instanceof FLinkMsgBody){
					
					FLinkMsgBody fLinkMsgBody = (FLinkMsgBody)msgBody;
					
					serializer.startTag(null, "link");
					if(!TextUtils.isEmpty(fLinkMsgBody.title)){
						serializer.attribute(null, "title", fLinkMsgBody.title);
					}
					if(!TextUtils.isEmpty(fLinkMsgBody.desc)){
						serializer.attribute(null, "desc", fLinkMsgBody.desc);
					}
					if(!TextUtils.isEmpty(fLinkMsgBody.thumb)){
						serializer.attribute(null, "thumb", fLinkMsgBody.thumb);
					}
					if(!TextUtils.isEmpty(fLinkMsgBody.url)){
						serializer.attribute(null, "url", fLinkMsgBody.url);
					}
					if(!TextUtils.isEmpty(fLinkMsgBody.subtitle)){
						serializer.attribute(null, "subtitle", fLinkMsgBody.subtitle);
					}
					if(!TextUtils.isEmpty(fLinkMsgBody.subdesc)){
						serializer.attribute(null, "subdesc", fLinkMsgBody.subdesc);
					}
					// raised and amount are written whenever they are set, zero included, unlike
					// reqId, which must be positive.
					if(fLinkMsgBody.raised != null){
						serializer.attribute(null, "raised", String.valueOf(fLinkMsgBody.raised));
					}
					if(fLinkMsgBody.amount != null){
						serializer.attribute(null, "amount", String.valueOf(fLinkMsgBody.amount));
					}
					if(!TextUtils.isEmpty(fLinkMsgBody.suburl)){
						serializer.attribute(null, "suburl", fLinkMsgBody.suburl);
					}
					
					serializer.endTag(null, "link");
				}
				else if(msgBody instanceof LinkMsgBody){
					
					// A plain link writes only the four basic attributes that parseLinkMsgBody
					// reads back.
					LinkMsgBody eLinkMsgBody = (LinkMsgBody)msgBody;
					
					serializer.startTag(null, "link");
					if(!TextUtils.isEmpty(eLinkMsgBody.title)){
						serializer.attribute(null, "title", eLinkMsgBody.title);
					}
					if(!TextUtils.isEmpty(eLinkMsgBody.desc)){
						serializer.attribute(null, "desc", eLinkMsgBody.desc);
					}
					if(!TextUtils.isEmpty(eLinkMsgBody.thumb)){
						serializer.attribute(null, "thumb", eLinkMsgBody.thumb);
					}
					if(!TextUtils.isEmpty(eLinkMsgBody.url)){
						serializer.attribute(null, "url", eLinkMsgBody.url);
					}
					
					
					serializer.endTag(null, "link");
				}
				else if(msgBody instanceof MsgBodySystemNotification){
					
					MsgBodySystemNotification notiMsgBody = (MsgBodySystemNotification)msgBody;
					
					serializer.startTag(null, "notification");
					if(!TextUtils.isEmpty(notiMsgBody.notification)){
						serializer.attribute(null, "notification", notiMsgBody.notification);
					}
					
					serializer.endTag(null, "notification");
				}

			}
			
			serializer.endTag("", "msg");
			
			serializer.endDocument();
			
			
			
		} catch (IOException e) {
			// After an IOException, the text written up to the failure is still returned whenever
			// the writer already exists.
			e.printStackTrace();
			
		}
		
		
		if(writer != null){
			result = writer.toString();
		}
		else{
			// The writer is null only when the failure came before it was created; the text "null"
			// is then returned, as for a null message.
			result = "null";
		}
		
		return result;
	}
	
	/**
	 * Matched by substring anywhere in the URL, with "/startups" tested first. For example,
	 * ".../person/42" gives User. A URL with neither, or null, gives null.
	 */
	public static Const.EntityType getEntityTypeFromUrl(String url){
		
		Const.EntityType result = null;
		if(url != null){
			if(url.contains("/startups")){
				
				result = Const.EntityType.Startup;
				}
			else if(url.contains("/person")){
				
				result = Const.EntityType.User;
			}
		}
		
		return result;
		
	}
	
	/**
	 * Takes the text after the last "/" as a base-10 id: ".../startups/123" gives 123. A trailing
	 * slash, a query string such as "123?x=1", or other non-digits fail to parse and give 0. Null,
	 * empty or slash-free input also gives 0.
	 */
	public static long getEntityIdFromUrl(String url){
		
		long entityId = 0;
		if(url == null || url.length() == 0 || !url.contains("/")){
			
		}
		else{
			String sId = url.substring(url.lastIndexOf("/") + 1);
			try{
				
				entityId = Long.parseLong(sId, 10);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return entityId;
	}
	
	/**
	 * Builds a one-line preview of a chat entry, returning "" when there is nothing to show.
	 */
	public static String getMessageSummary(ChatModel chatModel){
		
		String result = "";
		
		if(chatModel == null || (chatModel.message == null && chatModel.body == null)){
			
			return result;
		}
		
		// When only the raw body text exists, it is parsed and passed to setMessage, and
		// chatModel.message is read back below. parserMessage prints and swallows its own errors,
		// so a bad body ends in the "" return below rather than in this catch.
		if(chatModel.message == null ){
			
			// parse message
			try{
				
				chatModel.setMessage(parserMessage(chatModel.body));
				
				
			}
			catch(Exception e){
				
				e.printStackTrace();
				return result;
			}
			
			
		}
		
		Message message = chatModel.message;
		
		if(message == null || message.getMsgBody() == null){
			
			return result;
		}
		
		MsgBody msgbody = message.getMsgBody();
		
		if(msgbody instanceof TextMsgBody){
			
			result = ((TextMsgBody)msgbody).content;
		}
		else if(msgbody instanceof ImageMsgBody){
			
			// Images and voice clips show fixed bracketed labels instead of their content.
			result = "[图片]";
		}
		else if(msgbody instanceof VoiceMsgBody){
			
			result = "[语音]";
		}
		else if(msgbody instanceof LinkMsgBody){
			
			LinkMsgBody body = (LinkMsgBody)msgbody;
			
			// Title, or a fixed fallback word when the title is empty, then a full-width colon,
			// then desc. An empty title with desc "abc" gives "链接：abc"; an empty desc still leaves
			// the trailing colon.
			result = (TextUtils.isEmpty(body.title) ? "链接" : body.title) + "：" + (TextUtils.isEmpty(body.desc) ? "" : body.desc);
		}
		else if(msgbody instanceof RequestMsgBody){
			
			RequestMsgBody body = (RequestMsgBody)msgbody;
			
			// After the colon, class requests show their subtitle and other requests show desc.
			result = (TextUtils.isEmpty(body.title) ? "请求" : body.title) + "：";
			
			if(body instanceof ClassRequestMsgBody){
				result += (TextUtils.isEmpty(((ClassRequestMsgBody)body).subtitle) ? "" : ((ClassRequestMsgBody)body).subtitle);
			}
			else{
				result += (TextUtils.isEmpty(body.desc) ? "" : body.desc);
			}
			
		}
		else if(msgbody instanceof MsgBodySystemNotification){
			
			// This can be null when the notification field is null. Body types not listed above
			// give "".
			result = ((MsgBodySystemNotification)msgbody).notification;
		}
		
		
		
		return result;
	}
	
//	一分钟内的消息显示“刚刚”；
//
//     		1小时内的消息显示几分钟前；
//
//     		1小时外且是今天发出的消息显示时间具体到几时几分，如：10:10
//
//     		昨天发出的消息显示“昨天”
//
//     		更早发出的消息显示月与日时间，如：7月11日
	public static String getDataFormat(long dateMilliSecond){
		
		// Zero means no timestamp and gives an empty label.
		if(dateMilliSecond == 0){
			
			return "";
		}
		
		String result = "";
		String todySDF = "HH:mm";
		String yesterDaySDF = "昨天";
		String otherSDF = "M月d日";
		
		long currentTime = System.currentTimeMillis();
		long msgLostTime = currentTime - dateMilliSecond;
		
		Date date = new Date(dateMilliSecond);
		
		// A timestamp in the future has a negative age, so it also counts as under a minute.
		if(msgLostTime < 60 * 1000){
			// 刚刚发送
			
			result = "刚刚";
		}
		else if(msgLostTime < 60 * 60 * 1000){
			
			// Whole minutes, rounded down: an age of 125000 ms gives 2. Any age under an hour
			// lands here even across midnight, so 23:50 seen at 00:10 shows 20 minutes.
			result = (int)(msgLostTime / (60 * 1000)) + "分钟前";
		}
		else{
			
			Calendar dateCalendar = Calendar.getInstance();
			dateCalendar.setTime(date);
			
			Date nows = new Date();
			
			Calendar cal = Calendar.getInstance();  
			cal.setTime(nows);  
			// Hour, minute, second and millisecond are set to 0 on the current date, and stamps
			// after that point show as HH:mm.
			cal.set(Calendar.HOUR_OF_DAY, 0);  
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			
			// 今天凌晨时间
			if(dateCalendar.after(cal)){
				
				SimpleDateFormat sfd = new SimpleDateFormat(todySDF);
				result = sfd.format(dateMilliSecond);
			}
			else {
				// The calendar now holds yesterday's midnight, and the same strict after() test
				// separates yesterday from older days.
				cal.add(Calendar.DAY_OF_MONTH, -1);
				
				// 昨天凌晨时间
				if(dateCalendar.after(cal)){
					
					// This pattern has no Latin letters. SimpleDateFormat copies non-letter
					// characters literally, so every date formats to the same fixed word.
					SimpleDateFormat sfd = new SimpleDateFormat(yesterDaySDF);
					result = sfd.format(dateMilliSecond);
				}
				else{
					// 前天24点以前为
					SimpleDateFormat sfd = new SimpleDateFormat(otherSDF);
					// For example, 11 July formats as "7月11日". The year is never shown, so dates
					// from earlier years look like this year's.
					result = sfd.format(dateMilliSecond);
				}
			}
			
		}
		
		
		return result;
	}

    /**
     * Returns a time label to show above a message, or null when it follows the previous message
     * closely enough to be grouped with it.
     */
    public static String getChatMessageTime(long time, long lastMessageTime){

        // A gap of 5 minutes gives HH:mm, and a gap over 24 hours adds month and day. A gap of 3
        // minutes or less, including a negative one, gives null.
        long deltaTime = time - lastMessageTime;
        if(deltaTime > 24 * 1000 * 3600){
            return new SimpleDateFormat("M月d日 HH:mm").format(time);
        }else if(deltaTime > 3 * 60 * 1000){ // 3 minutes
            return new SimpleDateFormat("HH:mm").format(time);
        }else{

            return null;
        }
    }
	
	/**
	 * Unescapes the escaped link markup inside a string so it becomes real XML, leaving the text
	 * before and after it unchanged.
	 */
	public static String tranStrToXmlBody(String msgBodyStr){
		
		String result = msgBodyStr;
		
		if(result == null || result.length() == 0){
			
			return result;
		}
		
		int startNum = result.indexOf("&lt;link ");
		// When no "&lt;link " is found, or the first one starts at index 0, the string is returned
		// unchanged.
		if(startNum <= 0){
			
			return result;
		}
		
		int endNum = result.lastIndexOf("&lt;/link&gt;");
		// Without a closing tag after the opening one the input is returned untouched.
		if(endNum < startNum){
			
			return result;
		}
		
		// The span runs from the first opening tag through the end of the last closing tag, which
		// is 13 characters long. Several link elements, and the text between them, are therefore
		// unescaped together.
		String strMsgBody = result.substring(startNum, endNum + "&lt;/link&gt;".length());
		
		String bodyStr = StringEscapeUtils.unescapeXml(strMsgBody);
		
		// For "x&lt;link t=1&gt;&lt;/link&gt;y", startNum is 1 and the result is "x<link
		// t=1></link>y".
		result = result.substring(0, startNum) + bodyStr + result.substring(endNum + "&lt;/link&gt;".length());
		
		return result;
	}
}
