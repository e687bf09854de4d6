package net.lorletix.command.lib.mariadb.plugin.credential.aws;

import java.util.Properties;

import net.lorletix.command.lib.mariadb.HostAddress;
import net.lorletix.command.lib.mariadb.plugin.Credential;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.providers.DefaultAwsRegionProviderChain;
import software.amazon.awssdk.services.rds.RdsUtilities;
import software.amazon.awssdk.services.rds.model.GenerateAuthenticationTokenRequest;

public class AwsCredentialGenerator {

  private final String authenticationToken;
  private final String userName;

  public AwsCredentialGenerator(Properties nonMappedOptions, String userName, HostAddress hostAddress) {
    this.userName = userName;
    String accessKeyId = nonMappedOptions.getProperty("accessKeyId");
    String secretKey = nonMappedOptions.getProperty("secretKey");
    String region = nonMappedOptions.getProperty("region");

    AwsCredentialsProvider awsCredentialsProvider;
    // Static keys are used only when both accessKeyId and secretKey are set. If only one is given,
    // the default provider chain is used.
    if ((accessKeyId != null) && (secretKey != null)) {
      awsCredentialsProvider = StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKeyId, secretKey));
    } else {
      awsCredentialsProvider = DefaultCredentialsProvider.builder().build();
    }

    RdsUtilities utilities = RdsUtilities.builder()
        .credentialsProvider(awsCredentialsProvider)
        .region(region != null ? Region.of(region) : (new DefaultAwsRegionProviderChain().getRegion()))
        .build();
    // The token is generated once, here. getToken returns this same value on every call, so a
    // fresh token needs a new generator.
    authenticationToken = utilities.generateAuthenticationToken(
        (GenerateAuthenticationTokenRequest.Builder builder) -> builder.username(userName)
            .hostname(hostAddress.host)
            .port(hostAddress.port)
            .credentialsProvider(awsCredentialsProvider));
  }

  public Credential getToken() {
    return new Credential(userName, authenticationToken);
  }
}
