/*
 * Authenticates a request through a trust-association step. onAuthenticate fires the
 * TAIValidateRequest event and passes the data its handlers return to populateSubjectInfo. That
 * method reads the validated principal set stored under taiValidatedSetOfPrincipals. When the set
 * carries no group principals, it fills them in from the UserService. It then builds a Subject and
 * hands it on to TokenService. When the event data holds no principal set, no Subject is built.
 */
package zero.core.security.tai;

import java.security.Principal;
import zero.core.security.Group;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import zero.core.events.EventEngine;
import zero.core.logging.LogHelper;
import zero.core.security.PrincipalImpl;
import zero.core.security.TokenService;
import zero.core.security.userservice.UserService;
import zero.core.security.userservice.UserServiceException;
import zero.core.security.userservice.UserServiceFactory;

public class TAISecurityHandler {
	
	private static final String CLASS_NAME = TAISecurityHandler.class
			.getCanonicalName();
	
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.core.security.resource.messages");
		
	@SuppressWarnings("unchecked")
	public void onAuthenticate() {
		
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLASS_NAME, "onAuthenticate");
		}
		
		Map<String,Object> returnedEventData = null;
		
		try{		
			// Any exception from firing the event ends authentication with a RuntimeException
			// after logging, so populateSubjectInfo only runs on event data that was actually
			// returned.
			returnedEventData =  EventEngine.fire("TAIValidateRequest", null);
		}catch(Exception e){
			
			if(logger.isLoggable(Level.SEVERE)){
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onTAISecure", "unexpected.exception.firing.tai.event.error", new Object[]{"TAIValidateRequest"},e);
			}
			throw new RuntimeException();
		}
		
		populateSubjectInfo(returnedEventData);
		
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLASS_NAME, "onAuthenticate");
		}
		
	}
		
	@SuppressWarnings("unchecked")
	private void populateSubjectInfo(Map<String,Object> eventData){
		
		
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLASS_NAME, "populateSubjectInfo");
		}
		
		Principal user = null;
		Subject userSubject = new Subject();
		
		Set<Principal> authenticatedPrincipals = (Set<Principal>)eventData.get("taiValidatedSetOfPrincipals");
		
		
		if(authenticatedPrincipals!=null){
			//find the username
			boolean groupsIncluded = false;
			// Any Group marks the set as already carrying role information. Every other principal
			// overwrites user, so with several non-group principals the last one iterated becomes
			// the user.
			for (Principal principal : authenticatedPrincipals)
			{
				if(principal instanceof Group){
					groupsIncluded = true;
				}
				else{
					user = principal;
				}
			}
		
			//if we don't have a Group (i.e. a Role, so we create PrincipalImpl Principals)
			//we must lookup the groups
			if(!groupsIncluded){			
				
				UserService userService = UserServiceFactory.getUserService();
				
				try{
				
					// The lookup result is merged into the very set object taken from the event
					// data, so that set gains these principals too.
					Set<Principal> groupPrincipals = userService.getUser(user.getName());
					authenticatedPrincipals.addAll(groupPrincipals);
					
					//the user should now be a PrincipalImpl, which carries the groups
					for(Principal p : groupPrincipals){
						// Only the first PrincipalImpl found replaces user; if the lookup returns
						// none, the principal from the event data stays the user.
						if(p instanceof PrincipalImpl){
							user = p;
							break;
						}
					}
					
				}catch(UserServiceException e){
					//return the Principal WITHOUT any Role information
					if(logger.isLoggable(Level.SEVERE)){
						LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "populateSubjectInfo","unexpected.user.service.exception.error" , e);
					}
				}
							
			}
			
			// The Subject receives every principal, groups included, while only the chosen user
			// principal goes into the public credentials.
			userSubject.getPrincipals().addAll(authenticatedPrincipals);
			userSubject.getPublicCredentials().add(user);
			
			TokenService.populateSubjectInfo(userSubject);
		}
		
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLASS_NAME, "populateSubjectInfo");
		}
		
		
		
	}
	
	

}
